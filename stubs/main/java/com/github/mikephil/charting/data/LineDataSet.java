// Stand-in for the chart library's line (com.github.mikephil.charting.data.LineDataSet), written
// from the app's callers: the points of one line, its legend label, colours, circles and dashes.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import java.util.List;

public class LineDataSet {
    private final List<Entry> Entries;
    private final String Label;
    private int Color = 0xFF8CEAFF;
    private int CircleColor = 0xFF8CEAFF;
    private boolean DrawCircles = true;
    private DashPathEffect Dash;

    public LineDataSet(List<Entry> entries, String label) {
        Entries = entries;
        Label = label;
    }

    public void setColor(int color) {
        Color = color;
    }

    public void setCircleColor(int color) {
        CircleColor = color;
    }

    public void setDrawCircles(boolean enabled) {
        DrawCircles = enabled;
    }

    /** Dashes of lineLength, gaps of spaceLength (both in pixels), starting at phase. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        Dash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public List<Entry> getEntries() {
        return Entries;
    }

    public String getLabel() {
        return Label;
    }

    public int getColor() {
        return Color;
    }

    public int getCircleColor() {
        return CircleColor;
    }

    public boolean isDrawCirclesEnabled() {
        return DrawCircles;
    }

    /** The dash effect, or null for a solid line. */
    public DashPathEffect getDashPathEffect() {
        return Dash;
    }
}
