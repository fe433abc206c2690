// Stand-in for MPAndroidChart 2.0.x com.github.mikephil.charting.data.BarDataSet (not served by
// any registry here). Its fields are read by the stand-in BarChart when drawing.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;

public class BarDataSet {

    public final ArrayList<BarEntry> entries;
    public final String label;
    public ValueFormatter valueFormatter;
    public int color = Color.GRAY;

    public BarDataSet(ArrayList<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
