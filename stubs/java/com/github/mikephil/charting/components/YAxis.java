// Stand-in for MPAndroidChart 2.0.x com.github.mikephil.charting.components.YAxis (not served by
// any registry here). The stand-in BarChart scales bars to the axis range and labels its ends.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis {

    public ValueFormatter valueFormatter;
    public boolean drawGridLines = true;
    /** Percent of the range added above the highest value when no maximum is set. */
    public float spaceTop = 10f;
    public float axisMinValue = 0f;
    public Float axisMaxValue;
    public boolean enabled = true;

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
