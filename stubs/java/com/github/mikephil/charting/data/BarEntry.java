// Stand-in for MPAndroidChart 2.0.x com.github.mikephil.charting.data.BarEntry (not served by any
// registry here): one bar value at an x index.
package com.github.mikephil.charting.data;

public class BarEntry {

    public final float value;
    public final int xIndex;

    public BarEntry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }
}
