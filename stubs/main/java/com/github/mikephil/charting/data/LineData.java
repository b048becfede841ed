// Stand-in for the chart library's data (com.github.mikephil.charting.data.LineData), written from
// the app's callers: the x labels shared by all lines, the lines in the order added, and whether
// each point's value is written beside it.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<String> XVals;
    private final List<LineDataSet> DataSets = new ArrayList<LineDataSet>();
    private boolean DrawValues = true;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        XVals = xVals;
        DataSets.add(dataSet);
    }

    public void addDataSet(LineDataSet dataSet) {
        DataSets.add(dataSet);
    }

    public void setDrawValues(boolean enabled) {
        DrawValues = enabled;
    }

    public List<String> getXVals() {
        return XVals;
    }

    public List<LineDataSet> getDataSets() {
        return DataSets;
    }

    public boolean isDrawValuesEnabled() {
        return DrawValues;
    }
}
