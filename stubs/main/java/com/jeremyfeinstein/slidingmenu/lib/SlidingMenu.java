// Stand-in for the side-menu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), written
// from the app's callers. attachToActivity moves the activity's content into this view, which
// takes the content's place; the menu layout (setMenu) lies behind it on the left, as wide as the
// view less the behind offset, so its views are found through this view and through the
// activity. showMenu slides the content right to uncover the menu, toggle flips it; in
// TOUCHMODE_FULLSCREEN a sideways swipe on the content drags it open or shut. The shadow drawable
// is drawn along the content's left edge, and the uncovered menu is darkened by the fade degree
// while it is only partly open.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
    /** The menu lies on the left (the only side the app uses). */
    public static final int LEFT = 0;
    /** Swipes anywhere on the content open and close the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** attachToActivity wraps the activity's content (below its title bar). */
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout Behind;
    private final FrameLayout Above;
    private final Paint FadePaint = new Paint();
    private final int TouchSlop;
    private int TouchMode = -1;
    private int ShadowWidth;
    private Drawable Shadow;
    private int BehindOffset;
    private float FadeDegree;
    private boolean Showing;

    private float DownX, DownY, StartShift;
    private boolean Dragging;

    public SlidingMenu(Context context) {
        super(context);
        Behind = new FrameLayout(context);
        Above = new FrameLayout(context);
        addView(Behind);
        addView(Above);
        Behind.setVisibility(INVISIBLE);
        FadePaint.setColor(Color.BLACK);
        TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** LEFT is the only side there is: the menu always lies on the left. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
        TouchMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        ShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        Shadow = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** How much of the content stays in view when the menu is open. */
    public void setBehindOffsetRes(int resId) {
        BehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How dark (0-1) the menu starts when the content begins to uncover it. */
    public void setFadeDegree(float degree) {
        FadeDegree = degree;
        invalidate();
    }

    /** Puts the activity's content views into this view and this view in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            Above.addView(child);
        }
        // The content is opaque, as the window behind it was, so the menu shows only where uncovered.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        Above.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        Behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, Behind, true);
    }

    public boolean isMenuShowing() {
        return Showing;
    }

    public void showMenu() {
        Show(true);
    }

    public void toggle() {
        Show(!Showing);
    }

    private void Show(boolean show) {
        Showing = show;
        Place(show ? MenuWidth() : 0);
    }

    /** Shifts the content right by shift pixels, uncovering that much of the menu. */
    private void Place(float shift) {
        Above.setTranslationX(shift);
        Behind.setVisibility(shift > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private int MenuWidth() {
        return Math.max(0, getWidth() - BehindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        Behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - BehindOffset), MeasureSpec.EXACTLY), h);
        Above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Behind.layout(0, 0, Behind.getMeasuredWidth(), b - t);
        Above.layout(0, 0, r - l, b - t);
        if (!Dragging)
            Place(Showing ? MenuWidth() : 0);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        float shift = Above.getTranslationX();
        if (child == Behind && shift > 0 && MenuWidth() > 0) {
            FadePaint.setAlpha((int) (255 * FadeDegree * (1 - shift / MenuWidth())));
            canvas.drawRect(0, 0, shift, getHeight(), FadePaint);
        }
        if (child == Above && shift > 0 && Shadow != null) {
            Shadow.setBounds((int) shift - ShadowWidth, 0, (int) shift, getHeight());
            Shadow.draw(canvas);
        }
        return more;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (TouchMode != TOUCHMODE_FULLSCREEN)
            return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            DownX = ev.getX();
            DownY = ev.getY();
            StartShift = Above.getTranslationX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - DownX;
            // Only a swipe that opens a shut menu or shuts an open one.
            return Math.abs(dx) > TouchSlop && Math.abs(dx) > Math.abs(ev.getY() - DownY) && (dx > 0) != Showing;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (TouchMode != TOUCHMODE_FULLSCREEN)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                DownX = ev.getX();
                StartShift = Above.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                Dragging = true;
                Place(Math.min(Math.max(StartShift + ev.getX() - DownX, 0), MenuWidth()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Dragging = false;
                Show(Above.getTranslationX() > MenuWidth() / 2f);
                break;
        }
        return true;
    }
}
