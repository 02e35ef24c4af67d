package com.elneto.bureau.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.elneto.bureau.utils.SideBar;

/**
 * The letter index bound to a ListView: the touched letter scrolls the list to the section of
 * that name, found through the list's current adapter, which must be a SectionIndexer.
 */
public class Sidebar extends SideBar {

    private ListView listView;

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView lv) {
        listView = lv;
        setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                scrollTo(letter);
            }
        });
    }

    private void scrollTo(String letter) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) adapter;
        // getSections comes first: the adapter builds its section positions there.
        Object[] sections = indexer.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (letter.equals(sections[i])) {
                listView.setSelection(indexer.getPositionForSection(i) + listView.getHeaderViewsCount());
                return;
            }
        }
    }
}
