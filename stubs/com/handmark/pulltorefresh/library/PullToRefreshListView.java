// Stand-in for Android-PullToRefresh's PullToRefreshListView: a ListView whose row 0 is the pull-to-refresh header.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs, View startLabel) {
        ListView listView = new InternalListView(context, attrs);
        // The layout's id stays on this wrapper, so findViewById finds the wrapper.
        listView.setId(View.NO_ID);
        // The label sits in a frame so that the header row takes no height while the label is gone.
        FrameLayout header = new FrameLayout(context);
        header.addView(startLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.addHeaderView(header, null, false);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        int last = listView.getChildCount() - 1;
        return last < 0 || (listView.getLastVisiblePosition() == listView.getCount() - 1
                && listView.getChildAt(last).getBottom() <= listView.getHeight() - listView.getPaddingBottom());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setEmptyView(View emptyView) {
        getRefreshableView().setEmptyView(emptyView);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** Tells the wrapper when a scroll comes to rest at the end; the callers' own scroll listener still gets every call. */
    private class InternalListView extends ListView implements AbsListView.OnScrollListener {

        private AbsListView.OnScrollListener userListener;

        InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            super.setOnScrollListener(this);
        }

        @Override
        public void setOnScrollListener(AbsListView.OnScrollListener listener) {
            userListener = listener;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A list that fits whole is never scrolled to its end; it is pulled instead.
            if (scrollState == SCROLL_STATE_IDLE && isReadyForPullEnd() && canScrollVertically(-1)) {
                onReachedEnd();
            }
            if (userListener != null) {
                userListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userListener != null) {
                userListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }
}
