/*
 * Binds image thumbnails into RecyclerView items, with every image set to half the screen width.
 * The constructor measures the display once and keeps the value, so each later bind reuses it.
 * onCreate inflates the item layout into a PhotoViewHolder, and onBind sizes that holder's image
 * and loads the ImageInfo thumbnail into it.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecyclerAdapter extends BaseRecyclerAdapter<ImageInfo> {

    private LayoutInflater mInflater;
    private Context mContext;
    private int width;

    public RecyclerAdapter(Context mContext) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();

        // Half the display width, e.g. a 1080-pixel-wide display gives 540 pixels for each image.
        width = width / 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.item_image, parent, false);
        return new PhotoViewHolder(v);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder hd, int realPosition, ImageInfo data) {
        String url = data.getThumbUrl();
        if (hd instanceof PhotoViewHolder) {
            ((PhotoViewHolder) hd).mImageView.getLayoutParams().width = width;
            ImageLoader.getInstance().displayImage(url, ((PhotoViewHolder) hd).mImageView, GroupApplication.defaultOptions);
        }
    }

    class PhotoViewHolder extends BaseRecyclerAdapter<ImageInfo>.Holder {
        ImageView mImageView;
        CardView mCardView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }
}
