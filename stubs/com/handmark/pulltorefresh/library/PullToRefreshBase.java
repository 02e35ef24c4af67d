// Stand-in for Android-PullToRefresh's PullToRefreshBase: a vertical wrapper that calls its refresh listener when the user pulls its view down past its start.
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

    /** Which end of the view may be pulled; the app pulls only from the start, so only that end is wired. */
    public enum Mode {
        /**
         * Only these two modes exist here, while the library's Mode also has DISABLED, BOTH and
         * MANUAL_REFRESH_ONLY.
         */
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
    private final TextView label;
    private final CharSequence[] pullLabels = {"Pull to refresh", "Pull to load more"};
    private final CharSequence[] refreshingLabels = {"Loading…", "Loading…"};
    private final int touchSlop;
    private final float releaseDistance;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private boolean pulling;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        releaseDistance = 64 * getResources().getDisplayMetrics().density;
        label = createLabel(context);
        refreshableView = createRefreshableView(context, attrs, label);
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Builds the wrapped view; it shows startLabel above its content. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs, View startLabel);

    /** Whether the wrapped view is scrolled to its start. */
    protected abstract boolean isReadyForPullStart();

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
        pulling = false;
        label.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshing) {
                    break;
                }
                float dy = event.getY() - downY;
                if (!pulling) {
                    // A pull can start only in PULL_FROM_START mode, so PULL_FROM_END turns
                    // pulling off here, whereas the library lets that mode pull from the end.
                    pulling = dy > touchSlop && mode == Mode.PULL_FROM_START && isReadyForPullStart();
                }
                if (pulling) {
                    showLabel(dy >= releaseDistance ? RELEASE_LABEL : pullLabels[0]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pulling && !refreshing) {
                    if (event.getY() - downY >= releaseDistance) {
                        startRefresh();
                    } else {
                        label.setVisibility(GONE);
                    }
                }
                pulling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pulling && !refreshing) {
                    label.setVisibility(GONE);
                }
                pulling = false;
                break;
        }
        // Every event still reaches the wrapped view, even during a pull, whereas the library
        // takes over the touch stream while the user drags.
        return super.dispatchTouchEvent(event);
    }

    private void startRefresh() {
        refreshing = true;
        showLabel(refreshingLabels[0]);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            // onPullUpToRefresh is never called in this stub, whereas the library calls it after a
            // pull from the end.
            onRefreshListener2.onPullDownToRefresh(this);
        }
    }

    private void showLabel(CharSequence text) {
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
