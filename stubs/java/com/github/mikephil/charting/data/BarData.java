// Stand-in for MPAndroidChart 2.0.x com.github.mikephil.charting.data.BarData (not served by any
// registry here): x labels plus data sets, read by the stand-in BarChart when drawing.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class BarData {

    public final ArrayList<String> xLabels;
    public final ArrayList<BarDataSet> dataSets;

    public BarData(ArrayList<String> xLabels, ArrayList<BarDataSet> dataSets) {
        this.xLabels = xLabels;
        this.dataSets = dataSets;
    }
}
