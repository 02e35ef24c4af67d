/*
 * Draws a one-line progress bar: a coloured line for the reached part, the rate text just after
 * it, and a grey line over the rest. setProgress stores the values and asks for a redraw.
 * onMeasure makes the view one text line tall, and onDraw lays the three parts out from left to
 * right inside the padding.
 */
package com.elneto.bureau.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar filled by num/total, with the rate text drawn at the end of the filled part.
 * NumberBoyProgressView and NumberGirlProgressView differ only in the colour.
 */
public abstract class NumberProgressView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int reachedColor;
    private final int unreachedColor = Color.parseColor("#E5E5E5");
    private int num;
    private int total;
    private String rate = "";

    protected NumberProgressView(Context context, AttributeSet attrs, int reachedColor) {
        super(context, attrs);
        this.reachedColor = reachedColor;
        textPaint.setColor(reachedColor);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * @param num      the count this bar stands for
     * @param total    the whole; 0 or less draws an empty bar
     * @param rateText the label, shown as given (e.g. "52%")
     */
    public void setProgress(int num, int total, String rateText) {
        this.num = num;
        this.total = total;
        this.rate = rateText == null ? "" : rateText;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The height is one line of text plus vertical padding; the width comes from the width
        // spec.
        int wanted = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float cy = (top + bottom) / 2;
        float gap = 4 * density;
        float textWidth = textPaint.measureText(rate);
        // This is the room left for both line parts once the text and the gaps on either side of
        // it are taken out. If there is none, nothing is drawn, not even the text.
        float barSpace = right - left - textWidth - gap * 2;
        if (barSpace <= 0) {
            return;
        }
        // The fraction is clamped to 0..1, so a count above total fills the bar. Example: content
        // width 300, text width 40 and gap 8 give barSpace 244; num 1 of total 4 then puts
        // reachedEnd 61 past left.
        float fraction = total <= 0 ? 0 : Math.max(0, Math.min(1f, (float) num / total));
        float reachedEnd = left + barSpace * fraction;
        // The stroke is 4 dp, but never thicker than the content height.
        barPaint.setStrokeWidth(Math.min(4 * density, bottom - top));
        if (fraction > 0) {
            barPaint.setColor(reachedColor);
            canvas.drawLine(left, cy, reachedEnd, cy, barPaint);
        }
        float textStart = reachedEnd + gap;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(rate, textStart, cy - (fm.ascent + fm.descent) / 2, textPaint);
        float unreachedStart = textStart + textWidth + gap;
        // At fraction 1 the grey part starts exactly at right (244 + 8 + 40 + 8 = 300 in the
        // example), so no grey line is drawn.
        if (unreachedStart < right) {
            barPaint.setColor(unreachedColor);
            canvas.drawLine(unreachedStart, cy, right, cy, barPaint);
        }
    }
}
