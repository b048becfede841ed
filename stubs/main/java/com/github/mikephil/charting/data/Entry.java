// Stand-in for the chart library's point (com.github.mikephil.charting.data.Entry), written from
// the app's callers: a y value at an x index into the chart's x labels.
package com.github.mikephil.charting.data;

public class Entry {
    private final float Val;
    private final int XIndex;

    public Entry(float val, int xIndex) {
        Val = val;
        XIndex = xIndex;
    }

    public float getVal() {
        return Val;
    }

    public int getXIndex() {
        return XIndex;
    }
}
