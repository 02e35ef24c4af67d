// Stand-in for Android-PullToRefresh's PullToRefreshBase: a vertical wrapper that calls its refresh listener when the user pulls its view past its start or end.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which end of the view may be pulled. */
    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END;

        public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;
        public static final Mode PULL_UP_TO_REFRESH = PULL_FROM_END;
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final String RELEASE_LABEL = "Release to refresh";

    private final T refreshableView;
    private final TextView[] labels = new TextView[2];
    private final CharSequence[] pullLabels = {"Pull to refresh", "Pull to load more"};
    private final CharSequence[] refreshingLabels = {"Loading…", "Loading…"};
    private final int touchSlop;
    private final float releaseDistance;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private Mode pulling;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        releaseDistance = 64 * getResources().getDisplayMetrics().density;
        labels[0] = createLabel(context);
        labels[1] = createLabel(context);
        refreshableView = createRefreshableView(context, attrs, labels[0]);
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(labels[1], new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Builds the wrapped view; it shows startLabel above its content. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs, View startLabel);

    /** Whether the wrapped view is scrolled to its start. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the wrapped view is scrolled to its end. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public void setPullLabel(CharSequence pullLabel, Mode mode) {
        pullLabels[mode.ordinal()] = pullLabel;
    }

    public void setRefreshingLabel(CharSequence refreshingLabel, Mode mode) {
        refreshingLabels[mode.ordinal()] = refreshingLabel;
    }

    /** Ends the refresh that a pull started and hides its label. */
    public final void onRefreshComplete() {
        refreshing = false;
        pulling = null;
        labels[0].setVisibility(GONE);
        labels[1].setVisibility(GONE);
    }

    /** The wrapped view came to rest at its end: with pull from end, that loads more. */
    protected void onReachedEnd() {
        if (mode == Mode.PULL_FROM_END && !refreshing) {
            startRefresh(Mode.PULL_FROM_END);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshing) {
                    break;
                }
                float dy = event.getY() - downY;
                if (pulling == null) {
                    if (dy > touchSlop && mode == Mode.PULL_FROM_START && isReadyForPullStart()) {
                        pulling = Mode.PULL_FROM_START;
                    } else if (-dy > touchSlop && mode == Mode.PULL_FROM_END && isReadyForPullEnd()) {
                        pulling = Mode.PULL_FROM_END;
                    }
                }
                if (pulling != null) {
                    showLabel(pulling, pullDistance(dy) >= releaseDistance
                            ? RELEASE_LABEL : pullLabels[pulling.ordinal()]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pulling != null && !refreshing) {
                    if (pullDistance(event.getY() - downY) >= releaseDistance) {
                        startRefresh(pulling);
                    } else {
                        labels[pulling.ordinal()].setVisibility(GONE);
                    }
                }
                pulling = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pulling != null && !refreshing) {
                    labels[pulling.ordinal()].setVisibility(GONE);
                }
                pulling = null;
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private float pullDistance(float dy) {
        return pulling == Mode.PULL_FROM_START ? dy : -dy;
    }

    private void startRefresh(Mode direction) {
        refreshing = true;
        showLabel(direction, refreshingLabels[direction.ordinal()]);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (direction == Mode.PULL_FROM_START) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void showLabel(Mode direction, CharSequence text) {
        TextView label = labels[direction.ordinal()];
        label.setText(text);
        label.setVisibility(VISIBLE);
    }

    private static TextView createLabel(Context context) {
        TextView label = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        label.setVisibility(GONE);
        return label;
    }
}
