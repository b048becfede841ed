// Stand-in for the chart library's y axis (com.github.mikephil.charting.components.YAxis), written
// from the app's callers: a value axis on the left or right edge, from zero or from the data's minimum.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean StartAtZero = true;

    /** true: the axis always includes 0; false: it spans the data's own minimum to maximum. */
    public void setStartAtZero(boolean enabled) {
        StartAtZero = enabled;
    }

    public boolean isStartAtZeroEnabled() {
        return StartAtZero;
    }
}
