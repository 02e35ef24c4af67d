package com.elneto.bureau.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A month grid: a row of weekday names (Sunday first), then six weeks of days. The days of the
 * months before and after fill the first and last weeks, drawn grey, and can be clicked too.
 * Dates go in and out as "yyyyMMdd" strings; months are 1 to 12.
 */
public class KCalendar extends View {

    public interface OnCalendarDateChangedListener {
        /** The shown month changed to year/month (1-12). */
        void onCalendarDateChanged(int year, int month);
    }

    public interface OnCalendarClickListener {
        /** A day was tapped: its week row (0-5), weekday column (0-6) and date as yyyyMMdd. */
        void onCalendarClick(int row, int col, String dateFormat);
    }

    private static final String[] WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int ROWS = 6;
    private static final int COLS = 7;
    private static final int TEXT_COLOR = Color.parseColor("#333333");
    private static final int OTHER_MONTH_COLOR = Color.parseColor("#BBBBBB");
    private static final int TODAY_COLOR = Color.parseColor("#3FB8F3");
    private static final int PRESENT_COLOR = Color.parseColor("#4CC27E");
    private static final int ABSENT_COLOR = Color.parseColor("#F25A5A");

    private int calendarYear;
    private int calendarMonth;
    /** The dates of the 42 cells of the shown page, row by row. */
    private final String[] cellDates = new String[ROWS * COLS];
    /** Background drawable resource by date. */
    private final Map<String, Integer> dayBgColors = new HashMap<String, Integer>();
    /** Attendance by date: true present, false absent. */
    private final Map<String, Boolean> marks = new HashMap<String, Boolean>();

    private OnCalendarDateChangedListener onCalendarDateChangedListener;
    private OnCalendarClickListener onCalendarClickListener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int downCell = -1;

    public KCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        Calendar today = Calendar.getInstance();
        fillPage(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
    }

    public int getCalendarYear() {
        return calendarYear;
    }

    public int getCalendarMonth() {
        return calendarMonth;
    }

    /** Shows the current month without telling the date-changed listener. */
    public void setToday() {
        Calendar today = Calendar.getInstance();
        fillPage(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
    }

    /** Shows year/month (1-12); the date-changed listener hears of it when the month changes. */
    public void showCalendar(int year, int month) {
        boolean changed = year != calendarYear || month != calendarMonth;
        fillPage(year, month);
        if (changed) {
            notifyDateChanged();
        }
    }

    public void lastMonth() {
        showCalendar(calendarYear, calendarMonth - 1);
    }

    public void nextMonth() {
        showCalendar(calendarYear, calendarMonth + 1);
    }

    public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
        onCalendarDateChangedListener = listener;
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        onCalendarClickListener = listener;
    }

    /** Drops every background set by setCalendarDayBgColor. */
    public void removeAllBgColor() {
        dayBgColors.clear();
        invalidate();
    }

    /** Draws the drawable resource behind the day date (yyyyMMdd), on whichever page shows it. */
    public void setCalendarDayBgColor(String date, int drawableRes) {
        dayBgColors.put(date, drawableRes);
        invalidate();
    }

    /**
     * Marks days as present or absent. Each key is a date, "yyyyMMdd" or "yyyy-MM-dd"; its value
     * is 1 for present and 0 for absent. Marks add to those given before, a date given again
     * takes the new value.
     */
    public void addMarks(JSONObject attendance) {
        Iterator<String> keys = attendance.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String date = key.replace("-", "");
            marks.put(date, attendance.optInt(key) > 0);
        }
        invalidate();
    }

    /** Sets the shown month and works out the dates of its 42 cells. */
    private void fillPage(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        calendarYear = c.get(Calendar.YEAR);
        calendarMonth = c.get(Calendar.MONTH) + 1;
        c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        for (int i = 0; i < cellDates.length; i++) {
            cellDates[i] = format(c);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        invalidate();
    }

    private static String format(Calendar c) {
        return String.format(Locale.US, "%04d%02d%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private void notifyDateChanged() {
        if (onCalendarDateChangedListener != null) {
            onCalendarDateChangedListener.onCalendarDateChanged(calendarYear, calendarMonth);
        }
    }

    private float headerHeight() {
        return textPaint.getTextSize() * 2;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom() - headerHeight()) / ROWS;
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) COLS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (COLS * 44 * density) : MeasureSpec.getSize(widthMeasureSpec);
        float cell = Math.min((width - getPaddingLeft() - getPaddingRight()) / (float) COLS, 44 * density);
        int height = (int) (headerHeight() + ROWS * cell) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cw = cellWidth();
        float ch = cellHeight();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textOffset = -(fm.ascent + fm.descent) / 2;
        textPaint.setColor(TEXT_COLOR);
        for (int col = 0; col < COLS; col++) {
            canvas.drawText(WEEKDAYS[col], left + cw * (col + 0.5f), top + headerHeight() / 2 + textOffset, textPaint);
        }
        String today = format(Calendar.getInstance());
        String shownMonth = String.format(Locale.US, "%04d%02d", calendarYear, calendarMonth);
        float dotRadius = Math.max(2, ch / 16);
        for (int i = 0; i < cellDates.length; i++) {
            String date = cellDates[i];
            float cellLeft = left + cw * (i % COLS);
            float cellTop = top + headerHeight() + ch * (i / COLS);
            Integer bg = dayBgColors.get(date);
            if (bg != null) {
                Drawable d = getResources().getDrawable(bg);
                d.setBounds((int) cellLeft, (int) cellTop, (int) (cellLeft + cw), (int) (cellTop + ch));
                d.draw(canvas);
            }
            textPaint.setColor(!date.startsWith(shownMonth) ? OTHER_MONTH_COLOR
                    : date.equals(today) ? TODAY_COLOR : TEXT_COLOR);
            float cx = cellLeft + cw / 2;
            float cy = cellTop + ch / 2;
            canvas.drawText(String.valueOf(Integer.parseInt(date.substring(6))), cx, cy + textOffset, textPaint);
            Boolean present = marks.get(date);
            if (present != null) {
                markPaint.setColor(present ? PRESENT_COLOR : ABSENT_COLOR);
                canvas.drawCircle(cx, cy + textPaint.getTextSize() * 0.5f + dotRadius * 2, dotRadius, markPaint);
            }
        }
    }

    /** The index of the day cell under x/y, or -1 (weekday row, padding). */
    private int cellAt(float x, float y) {
        float cw = cellWidth();
        float ch = cellHeight();
        float gridTop = getPaddingTop() + headerHeight();
        if (cw <= 0 || ch <= 0 || x < getPaddingLeft() || y < gridTop) {
            return -1;
        }
        int col = (int) ((x - getPaddingLeft()) / cw);
        int row = (int) ((y - gridTop) / ch);
        return col < COLS && row < ROWS ? row * COLS + col : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downCell = cellAt(event.getX(), event.getY());
                return downCell >= 0 || super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                int cell = cellAt(event.getX(), event.getY());
                boolean tapped = cell >= 0 && cell == downCell;
                downCell = -1;
                if (tapped) {
                    playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    if (onCalendarClickListener != null) {
                        onCalendarClickListener.onCalendarClick(cell / COLS, cell % COLS, cellDates[cell]);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                downCell = -1;
                break;
        }
        return super.onTouchEvent(event);
    }
}
