// Stand-in for the chart library's legend (com.github.mikephil.charting.components.Legend),
// written from the app's callers: a colour square and the label of each line, under the chart.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean Enabled = true;

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }

    public boolean isEnabled() {
        return Enabled;
    }
}
