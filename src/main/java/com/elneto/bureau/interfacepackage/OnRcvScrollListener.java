package com.elneto.bureau.interfacepackage;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onBottom when a scroll of the RecyclerView comes to rest with its last item in view.
 */
public class OnRcvScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (newState != RecyclerView.SCROLL_STATE_IDLE || lm == null) {
            return;
        }
        int last = -1;
        if (lm instanceof StaggeredGridLayoutManager) {
            for (int p : ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null)) {
                last = Math.max(last, p);
            }
        } else if (lm instanceof LinearLayoutManager) { // GridLayoutManager is one too
            last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        }
        int count = lm.getItemCount();
        if (count > 0 && last == count - 1) {
            onBottom();
        }
    }

    /**
     * The list has been scrolled to its end.
     */
    public void onBottom() {
    }
}
