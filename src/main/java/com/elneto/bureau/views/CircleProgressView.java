/*
 * setProgress stores a clamped value and invalidates the view. onDraw reads progress and max and
 * draws a full track ring, then the progress arc over it, inside the padded area. Subclasses
 * change the protected colour and width fields in their constructors, before any draw.
 */
package com.elneto.bureau.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top by progress/max.
 */
public class CircleProgressView extends View {

    protected int ringColor = Color.parseColor("#E5E5E5");
    protected int progressColor = Color.parseColor("#3FB8F3");
    /** Ring width in dp. */
    protected float ringWidthDp = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private int max = 100;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** A max of 0 or less draws an empty ring; progress is kept between 0 and max. */
    public void setProgress(int progress, int max) {
        this.max = max;
        // For example, 150 of 100 becomes 100. A max of 0 or less forces progress to 0, so onDraw
        // never divides by max.
        this.progress = max <= 0 ? 0 : Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Converts dp to pixels; for example, 4 dp at density 2 gives 8 px.
        float stroke = ringWidthDp * getResources().getDisplayMetrics().density;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half of the stroke lies outside the path, so the stroke is taken off; a 100 px area with
        // an 8 px stroke gives a radius of 46, with the outer edge at 50.
        float radius = (Math.min(w, h) - stroke) / 2;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(stroke);
        paint.setColor(ringColor);
        // The whole track is drawn first so that the progress arc covers it.
        canvas.drawArc(oval, 0, 360, false, paint);
        if (progress > 0) {
            paint.setColor(progressColor);
            // -90 degrees starts the arc at the top, and a positive sweep runs clockwise; 25 of
            // 100 sweeps 90 degrees.
            canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        }
    }
}
