// Stand-in for the chart library's axis base (com.github.mikephil.charting.components.AxisBase),
// written from the app's callers: whether an axis, its line, its grid lines and its labels are drawn.
package com.github.mikephil.charting.components;

public class AxisBase {
    private boolean Enabled = true;
    private boolean DrawAxisLine = true;
    private boolean DrawGridLines = true;
    private boolean DrawLabels = true;

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        DrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        DrawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        DrawLabels = enabled;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return Enabled && DrawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return Enabled && DrawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return Enabled && DrawLabels;
    }
}
