// Stand-in for MPAndroidChart 2.0.x com.github.mikephil.charting.components.XAxis (not served by
// any registry here). The stand-in BarChart reads drawLabels; the grid line width is only kept.
package com.github.mikephil.charting.components;

public class XAxis {

    public float gridLineWidth = 1f;
    public boolean drawLabels = true;

    public void setGridLineWidth(float width) {
        gridLineWidth = width;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }
}
