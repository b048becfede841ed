// Stand-in for the chart library's x axis (com.github.mikephil.charting.components.XAxis), written
// from the app's callers: the time labels along the chart's bottom edge.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /** Where the labels go; the app only uses BOTTOM, the one place this chart draws them. */
    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition Position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        Position = position;
    }

    public XAxisPosition getPosition() {
        return Position;
    }
}
