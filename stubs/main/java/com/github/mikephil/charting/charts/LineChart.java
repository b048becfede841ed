// Stand-in for the chart library's line chart (com.github.mikephil.charting.charts.LineChart),
// written from the app's callers. A plain View: each data set is drawn as a line in its colour
// (dashed where asked, with circles where asked) over a grid area scaled to the data, with the
// y labels, the x labels along the bottom, the legend and the description. zoom, pinch and drag
// move the visible part (never below the scale minima); a tap on the chart highlights the nearest
// point and draws the marker view there. getChartBitmap returns what the view draws.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;
import java.util.Locale;

public class LineChart extends View {
    private static final int YTicks = 5;

    private final XAxis AxisX = new XAxis();
    private final YAxis AxisLeft = new YAxis();
    private final YAxis AxisRight = new YAxis();
    private final Legend ChartLegend = new Legend();
    private final Paint LinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint FillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector Scaler;
    private final int TouchSlop;

    private LineData Data;
    private MarkerView Marker;
    private String Description = "";
    private int GridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean HighlightEnabled = true;
    private boolean TouchEnabled = true;
    private boolean DragEnabled = true;
    private boolean ScaleEnabled = true;
    private boolean PinchZoom = false;

    // The highlighted point and the index of its data set, or null.
    private Entry Highlight;
    private int HighlightSet;

    // Zoom factors (1 = the whole data fits) and the content's shift in pixels.
    private float ZoomX = 1f, ZoomY = 1f, MinZoomX = 1f, MinZoomY = 1f, ShiftX, ShiftY;

    // Worked out from the size and data by Prepare.
    private final RectF Plot = new RectF();
    private float YMin, YMax;

    private float DownX, DownY, LastX, LastY;
    private boolean Moved;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextPaint.setTextSize(Dp(10));
        TextPaint.setColor(Color.DKGRAY);
        LinePaint.setStyle(Paint.Style.STROKE);
        TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float f = detector.getScaleFactor();
                // Without pinch zoom only the axis the fingers spread along is scaled.
                boolean alongX = detector.getCurrentSpanX() >= detector.getCurrentSpanY();
                zoom(PinchZoom || alongX ? f : 1f, PinchZoom || !alongX ? f : 1f, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setData(LineData data) {
        Data = data;
        Highlight = null;
        invalidate();
    }

    /** Removes the data; the zoom is kept. */
    public void clear() {
        Data = null;
        Highlight = null;
        invalidate();
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setGridBackgroundColor(int color) {
        GridBackgroundColor = color;
    }

    public void setHighlightEnabled(boolean enabled) {
        HighlightEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        TouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        DragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        ScaleEnabled = enabled;
    }

    /** true: a pinch scales both axes alike; false: only the axis the fingers spread along. */
    public void setPinchZoom(boolean enabled) {
        PinchZoom = enabled;
    }

    public void setMarkerView(MarkerView markerView) {
        Marker = markerView;
    }

    public XAxis getXAxis() {
        return AxisX;
    }

    public YAxis getAxisLeft() {
        return AxisLeft;
    }

    public YAxis getAxisRight() {
        return AxisRight;
    }

    public Legend getLegend() {
        return ChartLegend;
    }

    /** This stand-in does not animate: the chart is drawn complete at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /**
     * Multiplies the zoom by scaleX and scaleY (never below the minima) keeping the content at the
     * view point (x, y) in place.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        float zx = Math.max(MinZoomX, ZoomX * scaleX);
        float zy = Math.max(MinZoomY, ZoomY * scaleY);
        ShiftX = x - Plot.left - (x - Plot.left - ShiftX) / ZoomX * zx;
        ShiftY = y - Plot.bottom + (Plot.bottom + ShiftY - y) / ZoomY * zy;
        ZoomX = zx;
        ZoomY = zy;
        invalidate();
    }

    /** The smallest zoom factors (1 = the whole data fits); the zoom is raised to them at once. */
    public void setScaleMinima(float scaleX, float scaleY) {
        MinZoomX = scaleX;
        MinZoomY = scaleY;
        ZoomX = Math.max(ZoomX, scaleX);
        ZoomY = Math.max(ZoomY, scaleY);
        invalidate();
    }

    /** A bitmap of the view's size with what it draws, on white. */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!TouchEnabled || Data == null)
            return false;
        Prepare();
        if (ScaleEnabled)
            Scaler.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                DownX = LastX = ev.getX();
                DownY = LastY = ev.getY();
                Moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Moved = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays down.
                int stay = ev.getActionIndex() == 0 ? 1 : 0;
                LastX = ev.getX(stay);
                LastY = ev.getY(stay);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - DownX) > TouchSlop || Math.abs(ev.getY() - DownY) > TouchSlop)
                    Moved = true;
                if (Moved && DragEnabled && ev.getPointerCount() == 1 && !Scaler.isInProgress()) {
                    ShiftX += ev.getX() - LastX;
                    ShiftY += ev.getY() - LastY;
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                }
                LastX = ev.getX();
                LastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!Moved && HighlightEnabled) {
                    HighlightNearest(ev.getX(), ev.getY());
                    invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Data == null)
            return;
        Prepare();
        FillPaint.setColor(GridBackgroundColor);
        canvas.drawRect(Plot, FillPaint);
        DrawYAxis(canvas, AxisLeft, true);
        DrawYAxis(canvas, AxisRight, false);
        DrawXAxis(canvas);

        canvas.save();
        canvas.clipRect(Plot);
        List<LineDataSet> sets = Data.getDataSets();
        for (LineDataSet set : sets)
            DrawSet(canvas, set);
        canvas.restore();

        float bottom = getHeight() - Dp(6);
        TextPaint.setColor(Color.DKGRAY);
        TextPaint.setTextAlign(Paint.Align.LEFT);
        if (ChartLegend.isEnabled()) {
            float x = Plot.left, box = Dp(8);
            for (LineDataSet set : sets) {
                FillPaint.setColor(set.getColor());
                canvas.drawRect(x, bottom - box, x + box, bottom, FillPaint);
                canvas.drawText(set.getLabel(), x + box + Dp(4), bottom, TextPaint);
                x += box + Dp(14) + TextPaint.measureText(set.getLabel());
            }
        }
        TextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(Description, getWidth() - Dp(6), bottom, TextPaint);

        if (Marker != null && Highlight != null && HighlightEnabled) {
            float px = X(Highlight.getXIndex()), py = Y(Highlight.getVal());
            if (Plot.contains(px, py)) {
                Marker.refreshContent(Highlight, HighlightSet);
                Marker.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                Marker.layout(0, 0, Marker.getMeasuredWidth(), Marker.getMeasuredHeight());
                canvas.save();
                canvas.translate(px + Marker.getXOffset(), py + Marker.getYOffset());
                Marker.draw(canvas);
                canvas.restore();
            }
        }
    }

    private void DrawSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        Path path = new Path();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (i == 0)
                path.moveTo(X(e.getXIndex()), Y(e.getVal()));
            else
                path.lineTo(X(e.getXIndex()), Y(e.getVal()));
        }
        LinePaint.setColor(set.getColor());
        LinePaint.setStrokeWidth(Dp(1));
        LinePaint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(path, LinePaint);

        TextPaint.setTextAlign(Paint.Align.CENTER);
        TextPaint.setColor(set.getColor());
        FillPaint.setColor(set.getCircleColor());
        for (Entry e : entries) {
            float x = X(e.getXIndex()), y = Y(e.getVal());
            if (x < Plot.left - Dp(5) || x > Plot.right + Dp(5))
                continue;
            if (set.isDrawCirclesEnabled())
                canvas.drawCircle(x, y, Dp(2.5f), FillPaint);
            if (Data.isDrawValuesEnabled())
                canvas.drawText(String.valueOf(e.getVal()), x, y - Dp(5), TextPaint);
        }
    }

    private void DrawYAxis(Canvas canvas, YAxis axis, boolean left) {
        TextPaint.setColor(Color.DKGRAY);
        TextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        LinePaint.setPathEffect(null);
        LinePaint.setStrokeWidth(1);
        LinePaint.setColor(Color.GRAY);
        float edge = left ? Plot.left : Plot.right;
        float v0 = ValueAt(Plot.bottom), v1 = ValueAt(Plot.top);
        for (int k = 0; k <= YTicks; k++) {
            float y = Plot.bottom - Plot.height() * k / YTicks;
            if (axis.isDrawGridLinesEnabled())
                canvas.drawLine(Plot.left, y, Plot.right, y, LinePaint);
            if (axis.isDrawLabelsEnabled())
                canvas.drawText(Format(v0 + (v1 - v0) * k / YTicks), edge + (left ? -Dp(4) : Dp(4)), y + TextPaint.getTextSize() / 3, TextPaint);
        }
        if (axis.isDrawAxisLineEnabled())
            canvas.drawLine(edge, Plot.top, edge, Plot.bottom, LinePaint);
    }

    private void DrawXAxis(Canvas canvas) {
        List<String> labels = Data.getXVals();
        if (AxisX.isDrawAxisLineEnabled())
            canvas.drawLine(Plot.left, Plot.bottom, Plot.right, Plot.bottom, LinePaint);
        if (labels.isEmpty())
            return;
        TextPaint.setColor(Color.DKGRAY);
        TextPaint.setTextAlign(Paint.Align.CENTER);
        float width = TextPaint.measureText(labels.get(0));
        // Every step-th label, so that neighbours do not overlap.
        int step = Math.max(1, (int) Math.ceil((width + Dp(8)) / (Plot.width() * ZoomX / XRange())));
        float free = -Float.MAX_VALUE;
        for (int i = 0; i < labels.size(); i += step) {
            float x = X(i);
            if (x < Plot.left - 1 || x > Plot.right + 1)
                continue;
            if (AxisX.isDrawGridLinesEnabled())
                canvas.drawLine(x, Plot.top, x, Plot.bottom, LinePaint);
            // Kept inside the view, and left out where that would cover the label before.
            float tx = Math.min(Math.max(x, width / 2), getWidth() - width / 2);
            if (AxisX.isDrawLabelsEnabled() && tx - width / 2 >= free) {
                canvas.drawText(labels.get(i), tx, Plot.bottom + Dp(4) + TextPaint.getTextSize(), TextPaint);
                free = tx + width / 2 + Dp(4);
            }
        }
    }

    /** The y range (with 10% room) and the plot area, then keeps the shift inside the content. */
    private void Prepare() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        if (Data != null) {
            for (LineDataSet set : Data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    min = Math.min(min, e.getVal());
                    max = Math.max(max, e.getVal());
                }
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (AxisLeft.isStartAtZeroEnabled()) {
            min = Math.min(min, 0);
            max = Math.max(max, 0);
        }
        float room = max > min ? (max - min) * 0.1f : 1f;
        YMin = min - room;
        YMax = max + room;

        float labelWidth = Math.max(TextPaint.measureText(Format(YMin)), TextPaint.measureText(Format(YMax))) + Dp(4);
        float line = TextPaint.getFontSpacing();
        Plot.set(Dp(8) + (AxisLeft.isDrawLabelsEnabled() ? labelWidth : 0), Dp(10),
                getWidth() - Dp(8) - (AxisRight.isDrawLabelsEnabled() ? labelWidth : 0),
                getHeight() - Dp(8) - (AxisX.isDrawLabelsEnabled() ? line + Dp(4) : 0) - line - Dp(4));

        float spanX = Plot.width() * (1 - ZoomX), spanY = Plot.height() * (ZoomY - 1);
        ShiftX = Math.min(Math.max(ShiftX, Math.min(0, spanX)), Math.max(0, spanX));
        ShiftY = Math.min(Math.max(ShiftY, Math.min(0, spanY)), Math.max(0, spanY));
    }

    private void HighlightNearest(float x, float y) {
        float best = Float.MAX_VALUE;
        List<LineDataSet> sets = Data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            for (Entry e : sets.get(s).getEntries()) {
                float d = (float) Math.hypot(X(e.getXIndex()) - x, Y(e.getVal()) - y);
                if (d < best) {
                    best = d;
                    Highlight = e;
                    HighlightSet = s;
                }
            }
        }
    }

    private float XRange() {
        return Math.max(1, Data.getXVals().size() - 1);
    }

    private float X(float index) {
        return Plot.left + ShiftX + index / XRange() * Plot.width() * ZoomX;
    }

    private float Y(float value) {
        return Plot.bottom + ShiftY - (value - YMin) / (YMax - YMin) * Plot.height() * ZoomY;
    }

    /** The value drawn at view height y. */
    private float ValueAt(float y) {
        return YMin + (Plot.bottom + ShiftY - y) / (Plot.height() * ZoomY) * (YMax - YMin);
    }

    private static String Format(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private float Dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
