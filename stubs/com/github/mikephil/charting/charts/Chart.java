// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** A view that holds chart data and draws it; it shows a text while it has none. */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    protected T mData;
    protected final Legend mLegend = new Legend();
    protected final Description mDescription = new Description();
    protected final XAxis mXAxis = new XAxis();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected IMarker mMarker;
    protected boolean mHighlightPerTapEnabled = true;
    protected float mAnimationPhaseY = 1f;
    private String mNoDataText = "No chart data available.";
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() { return mData; }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        // Only redraws; the library's charts also recompute data ranges, axes and offsets here.
        invalidate();
    }

    public Legend getLegend() { return mLegend; }
    public Description getDescription() { return mDescription; }
    public XAxis getXAxis() { return mXAxis; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }
    public void setMarker(IMarker marker) { mMarker = marker; }
    public IMarker getMarker() { return mMarker; }
    public void setNoDataText(String text) { mNoDataText = text; }
    public void setNoDataTextColor(int color) { mInfoPaint.setColor(color); }
    public void setNoDataTextTypeface(Typeface typeface) { mInfoPaint.setTypeface(typeface); }
    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTapEnabled = enabled; }
    /**
     * Ignores the flag, so dragging cannot be switched here; in the library this turns touch
     * dragging of the chart on or off.
     */
    public void setDragEnabled(boolean enabled) { }

    /** Values rise from the axis in the given time; the chart is redrawn at full height once done. */
    public void animateY(int durationMillis) {
        // The duration is ignored and the phase goes straight to full height, whereas the library
        // animates it from zero to one over the given time.
        mAnimationPhaseY = 1f;
        invalidate();
    }

    /** Lowest y value of all data sets. */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        if (mData != null) for (IDataSet<? extends Entry> set : mData.getDataSets()) min = Math.min(min, set.getYMin());
        return min;
    }

    /** Highest y value of all data sets. */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        if (mData != null) for (IDataSet<? extends Entry> set : mData.getDataSets()) max = Math.max(max, set.getYMax());
        return max;
    }

    protected boolean hasValues() {
        if (mData == null) return false;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) if (!set.getValues().isEmpty()) return true;
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasValues()) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        drawData(canvas);
    }

    protected abstract void drawData(Canvas canvas);
}
