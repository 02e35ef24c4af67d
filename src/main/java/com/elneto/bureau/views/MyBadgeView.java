/*
 * Attaches a small badge to an existing view by re-parenting that view. The constructor styles the
 * badge and gives it FrameLayout params. It then swaps the target out of its parent for a new
 * FrameLayout that holds the target and the badge. Later position and margin calls rebuild those
 * params, while show and hide only switch visibility.
 */
package com.elneto.bureau.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red dot (or a short text) laid over a corner of a target view. The constructor puts the
 * target in a FrameLayout that takes the target's place and layout params, and adds the badge on
 * top of it. The badge starts hidden.
 */
public class MyBadgeView extends TextView {

    private static final int POSITION_TOP_LEFT = 1;
    private static final int POSITION_TOP_RIGHT = 2;
    private static final int POSITION_BOTTOM_LEFT = 3;
    private static final int POSITION_BOTTOM_RIGHT = 4;

    private int position = POSITION_TOP_RIGHT;
    private int horizontalMargin;
    private int verticalMargin;

    public MyBadgeView(Context context, View target) {
        super(context);
        // 8 dp in pixels is the minimum size, so a badge with no text still shows as a dot.
        int dot = (int) (8 * getResources().getDisplayMetrics().density);
        setMinWidth(dot);
        setMinHeight(dot);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.getPaint().setColor(Color.RED);
        setBackgroundDrawable(background);
        setVisibility(GONE);
        // The params must exist before the badge is added to the container below, so the first
        // layout already places it at the chosen corner.
        applyLayoutParams();
        ViewParent parent = target.getParent();
        // Only a target that already sits in a ViewGroup is wrapped; otherwise the constructor
        // adds the badge to no parent at all.
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            group.removeView(target);
            FrameLayout container = new FrameLayout(context);
            // The container takes the target's index and layout params, so the siblings and the
            // parent's layout are unchanged. The badge is added last, so it draws above the
            // target.
            group.addView(container, index, targetParams);
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this);
        }
    }

    /** @param position 1 top left, 2 top right, 3 bottom left, 4 bottom right */
    public void setBadgePosition(int position) {
        this.position = position;
        applyLayoutParams();
    }

    /** Distance from the target's side edge and from its top or bottom edge, in pixels. */
    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        applyLayoutParams();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide(boolean animate) {
        if (animate && getVisibility() == VISIBLE) {
            AlphaAnimation fade = new AlphaAnimation(1, 0);
            fade.setDuration(200);
            startAnimation(fade);
        }
        setVisibility(GONE);
    }

    private void applyLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Any value other than 1 to 4 leaves both flags false, which falls through to bottom
        // right. For 3, left is true and top is false, giving LEFT|BOTTOM with leftMargin and
        // bottomMargin set.
        boolean left = position == POSITION_TOP_LEFT || position == POSITION_BOTTOM_LEFT;
        boolean top = position == POSITION_TOP_LEFT || position == POSITION_TOP_RIGHT;
        lp.gravity = (left ? Gravity.LEFT : Gravity.RIGHT) | (top ? Gravity.TOP : Gravity.BOTTOM);
        if (left) {
            lp.leftMargin = horizontalMargin;
        } else {
            lp.rightMargin = horizontalMargin;
        }
        if (top) {
            lp.topMargin = verticalMargin;
        } else {
            lp.bottomMargin = verticalMargin;
        }
        // New params are built on every call, so the margins on sides no longer in use go back to
        // 0.
        setLayoutParams(lp);
    }
}
