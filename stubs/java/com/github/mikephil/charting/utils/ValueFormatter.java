// Stand-in for MPAndroidChart 2.0.x com.github.mikephil.charting.utils.ValueFormatter (not served
// by any registry here).
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
