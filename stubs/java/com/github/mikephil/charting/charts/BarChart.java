// Stand-in for MPAndroidChart 2.0.x com.github.mikephil.charting.charts.BarChart (not served by any
// registry here). No chart renderer is rebuilt: onDraw draws one bar per entry in its set's colour,
// scaled to the left axis range, with the x labels, the formatted values, the left axis ends, the
// set labels, the description and the borders. Zooming, dragging and the visible range are not
// rebuilt: all bars are drawn side by side.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description = "";
    private boolean drawBorders;
    private int borderColor = Color.BLACK;
    private float borderWidth = 1f;
    private int maxVisibleValueCount = 100;
    /** Share of each bar's height drawn, raised from 0 to 1 by animateXY. */
    private float phase = 1f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * Kept for configuration only: onDraw never reads it, unlike MPAndroidChart, which draws the
     * right axis as well.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    /** Value labels are drawn only while the chart holds at most this many entries. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /**
     * Ignored here, whereas MPAndroidChart scales the chart by scaleX and scaleY around the point
     * (x, y).
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
    }

    /** This stand-in draws no grid background either way. */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    /**
     * Ignored here; in MPAndroidChart this turns dragging the chart by touch on or off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    /**
     * Ignored here; MPAndroidChart would show only this many x values at once and let the rest
     * scroll into view.
     */
    public void setVisibleXRange(float range) {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Grows the bars from the x axis over the longer of the two durations (ms). */
    public void animateXY(int durationX, int durationY) {
        // MPAndroidChart also reveals the entries along x over durationX; here only the bar
        // heights grow.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationX, durationY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = 11 * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        float left = getPaddingLeft() + (axisLeft.enabled ? 3 * textSize : textSize);
        float top = getPaddingTop() + 1.5f * textSize;
        float right = getWidth() - getPaddingRight() - textSize;
        float bottom = getHeight() - getPaddingBottom() - 3 * textSize;

        if (data != null) {
            int slots = data.xLabels.size();
            int entryCount = 0;
            float dataMax = axisLeft.axisMinValue;
            for (BarDataSet set : data.dataSets) {
                for (BarEntry entry : set.entries) {
                    slots = Math.max(slots, entry.xIndex + 1);
                    dataMax = Math.max(dataMax, entry.value);
                    entryCount++;
                }
            }
            float min = axisLeft.axisMinValue;
            float max = axisLeft.axisMaxValue != null ? axisLeft.axisMaxValue
                    : dataMax + (dataMax - min) * axisLeft.spaceTop / 100f;
            if (max <= min) {
                max = min + 1f;
            }
            float slotWidth = (right - left) / Math.max(slots, 1);
            float barWidth = slotWidth * 0.8f / Math.max(data.dataSets.size(), 1);

            // left axis: its two ends, with grid lines if asked
            if (axisLeft.enabled) {
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(format(axisLeft.valueFormatter, min), left - textSize / 3, bottom, paint);
                canvas.drawText(format(axisLeft.valueFormatter, max), left - textSize / 3, top + textSize / 3, paint);
                if (axisLeft.drawGridLines) {
                    canvas.drawLine(left, top, right, top, paint);
                    canvas.drawLine(left, bottom, right, bottom, paint);
                }
            }

            // bars and their values
            paint.setTextAlign(Paint.Align.CENTER);
            for (int s = 0; s < data.dataSets.size(); s++) {
                BarDataSet set = data.dataSets.get(s);
                for (BarEntry entry : set.entries) {
                    float x = left + entry.xIndex * slotWidth + slotWidth * 0.1f + s * barWidth;
                    float share = Math.max(0f, Math.min(1f, (entry.value - min) / (max - min)));
                    float barTop = bottom - share * (bottom - top) * phase;
                    paint.setColor(set.color);
                    canvas.drawRect(x, barTop, x + barWidth, bottom, paint);
                    if (entryCount <= maxVisibleValueCount) {
                        paint.setColor(Color.DKGRAY);
                        canvas.drawText(format(set.valueFormatter, entry.value), x + barWidth / 2, barTop - textSize / 3, paint);
                    }
                }
            }

            // x labels under their slots
            if (xAxis.drawLabels) {
                paint.setColor(Color.DKGRAY);
                for (int i = 0; i < data.xLabels.size(); i++) {
                    canvas.drawText(data.xLabels.get(i), left + (i + 0.5f) * slotWidth, bottom + 1.2f * textSize, paint);
                }
            }

            // set labels bottom left
            paint.setTextAlign(Paint.Align.LEFT);
            float legendX = getPaddingLeft() + textSize / 2;
            float lineY = getHeight() - getPaddingBottom() - textSize / 2;
            for (BarDataSet set : data.dataSets) {
                paint.setColor(set.color);
                canvas.drawRect(legendX, lineY - textSize * 0.8f, legendX + textSize * 0.8f, lineY, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(set.label, legendX + textSize, lineY, paint);
                legendX += textSize * 2 + paint.measureText(set.label);
            }
        }

        // description bottom right
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - getPaddingRight() - textSize / 2,
                getHeight() - getPaddingBottom() - textSize / 2, paint);

        if (drawBorders) {
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            canvas.drawRect(left, top, right, bottom, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0f);
        }
    }

    private static String format(ValueFormatter formatter, float value) {
        return formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value);
    }
}
