/*
 * Builds a thumbnail grid from a list of ImageInfo. setList throws away the old grid, then adds
 * horizontal row layouts that hold square image views, and ImageLoader fills each view from its
 * thumbnail URL. A tap reports the picture's index in the list to the listener set here. That
 * listener is read at tap time, so it may be set before or after setList.
 */
package com.elneto.bureau.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.bean.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Shows up to nine pictures as square thumbnails: one alone at two thirds of the width, four in
 * two rows of two, any other count in rows of three.
 */
public class MultiImageView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private static final int MAX_IMAGES = 9;
    private static final int COLUMNS = 3;

    private OnItemClickListener onItemClickListener;

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setList(List<ImageInfo> images) {
        removeAllViews();
        if (images == null || images.isEmpty()) {
            return;
        }
        int count = Math.min(images.size(), MAX_IMAGES);
        // Pictures per row are 1 for a single picture, 2 for exactly four, and 3 otherwise. Five
        // images give a row of three, then a row of two.
        int perRow = count == 1 ? 1 : count == 4 ? 2 : COLUMNS;
        int gap = (int) (4 * getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % perRow == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                // Each row is split into three weights whatever perRow is, so in a four-image row
                // the two pictures of weight 1 leave the last third empty.
                row.setWeightSum(COLUMNS);
                LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = i == 0 ? 0 : gap;
                addView(row, rowParams);
            }
            ImageView image = new SquareImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A lone picture takes weight 2 of 3, which is two thirds of the row width. Every
            // other picture takes one third.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, count == 1 ? 2 : 1);
            params.rightMargin = gap;
            row.addView(image, params);
            final int position = i;
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
            ImageLoader.getInstance().displayImage(images.get(i).getThumbUrl(), image, GroupApplication.defaultOptions);
        }
    }

    /** An ImageView as tall as it is wide. */
    private static class SquareImageView extends ImageView {

        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height spec makes the view measure as tall as it is
            // wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
