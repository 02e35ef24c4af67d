/*
 * Adapts a list of items for a RecyclerView, with an optional header view at position 0 and an
 * optional footer at the last position around the data rows. getItemCount adds one for each header
 * or footer that is set, and getItemViewType picks the type from that layout. onCreateViewHolder
 * wraps the header or footer view in a plain Holder and hands data rows to the subclass's
 * onCreate. onBindViewHolder skips the header and footer, shifts the position down by one when a
 * header exists, and passes the item to onBind. In staggered grids, onViewAttachedToWindow makes
 * the header and footer span every column.
 */
package com.elneto.bureau.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * description:  (This class can use for specially for RecyclerView,which can add header and footer!)
 */
public abstract  class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 1;
    /**
     * Unlike the other two type constants, this is an instance field; its value 2 keeps it apart
     * from TYPE_HEADER and TYPE_NORMAL.
     */
    private int TYPE_FOOTER = 2;

    private View mHeaderView;
    private View mFooterView;
    private ArrayList<T> mDatas = new ArrayList<>();
    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }


    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyItemInserted(0);
    }

    public void setFooterView(View footerView) {
        mFooterView = footerView;
        // getItemCount already counts the new footer, so getItemCount() - 1 is the footer's index.
        // For example, three items plus a header and footer give 5, so the footer is at index 4.
        notifyItemInserted(getItemCount() - 1);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void addDatas(ArrayList<T> datas) {
        // Replaces the whole list instead of appending, by copying the given list's elements into
        // the adapter's own list.
        mDatas.clear();
        mDatas.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The header is tested first, so position 0 is always the header when one exists. With a
        // footer and no data or header, position 0 is the footer.
        if (isHeaderView(position)) {
            type = TYPE_HEADER;
        } else if (isFooterView(position)) {
            type = TYPE_FOOTER;
        } else {
            type = TYPE_NORMAL;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup
                                                              parent, int viewType) {
        // The header and footer each reuse the single view passed to their setter. A type whose
        // view is null falls through to onCreate.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new Holder(mHeaderView);
        }
        if (mFooterView != null && viewType == TYPE_FOOTER) {
            return new Holder(mFooterView);
        }
        return onCreate(parent, viewType);
    }

    public abstract RecyclerView.ViewHolder onCreate(ViewGroup parent, int
            viewType);
    private boolean haveHeaderView() {
        return mHeaderView != null;
    }
    public boolean haveFooterView(){
        return mFooterView != null;
    }
    private boolean isHeaderView(int position) {
        return haveHeaderView() && position == 0;
    }

    private boolean isFooterView(int position) {
        return haveFooterView() && position == getItemCount() - 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderView(position) || isFooterView(position)) {
            return;
        }
        // Turns the adapter position into a data index. With a header, adapter position 3 becomes
        // data index 2.
        if (haveHeaderView()) position--;
        final T item = mDatas.get(position);
        onBind(holder, position, item);
        if (mListener != null) {
            // The data index and item are captured for the click listener, so a click reports the
            // values bound at this time.
            final int pos = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(pos,item);
                }
            });
        }
    }
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.
                onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null && lp instanceof
                StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams)
                    lp;

            // getPosition is the adapter position including the header, which is the same
            // numbering isHeaderView and isFooterView use.
            if(holder.getPosition()==0&&haveHeaderView()){
                p.setFullSpan(true);
            }else if(holder.getPosition()==(getItemCount()-1)&&haveFooterView()){
                p.setFullSpan(true);
            }else{
                p.setFullSpan(false);
            }
        }
    }

    /**
     * 返回当前真实位置(除去头部后的位置,holder的getPosition包括Header)
     */
    public int getRealPosition(RecyclerView.ViewHolder
                                       viewHolder) {
        int position = viewHolder.getPosition();
        // With a header, adapter position 1 gives data index 0. Without one, the position is
        // returned unchanged.
        return mHeaderView == null ? position : position - 1;
    }

    public abstract void onBind(RecyclerView.ViewHolder holder, int realPosition,
                                T data);

    @Override
    public int getItemCount() {
        int begin = mDatas == null ? 0 : mDatas.size();
        if (mHeaderView != null) {
            begin++;
        }
        if (mFooterView != null) {
            begin++;
        }
        return begin;
    }



    /**
     * onCreateViewHolder uses this holder to wrap the header and footer views. It adds nothing to
     * RecyclerView.ViewHolder.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * item点击监听接口
     */
    public interface OnItemClickListener<T>{
        void onItemClick(int position, T data);
    }
}
