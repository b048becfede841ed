// Stand-in for the chart library's tooltip (com.github.mikephil.charting.components.MarkerView),
// written from the app's callers: a view inflated from a layout that the chart draws at a touched
// point, after refreshContent, moved by getXOffset/getYOffset.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Called with the touched entry and its data set's index before each draw. */
    public abstract void refreshContent(Entry e, int dataSetIndex);

    /** Pixels from the touched point to the marker's left edge. */
    public abstract int getXOffset();

    /** Pixels from the touched point to the marker's top edge. */
    public abstract int getYOffset();
}
