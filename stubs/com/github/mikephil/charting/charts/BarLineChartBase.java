// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/** A chart of lines and bars over an x axis and two y axes. */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    protected YAxisRenderer mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
    protected YAxisRenderer mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
    protected XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    protected float mMinOffset = 15f;
    protected boolean mDrawGridBackground;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) { mXAxisRenderer = renderer; }
    public void setRendererLeftYAxis(YAxisRenderer renderer) { mAxisRendererLeft = renderer; }
    public void setRendererRightYAxis(YAxisRenderer renderer) { mAxisRendererRight = renderer; }
    public void setMinOffset(float minOffset) { mMinOffset = minOffset; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    /**
     * These setters ignore their argument and store nothing, whereas MPAndroidChart turns scaling,
     * pinch zoom and highlight-by-drag on or off.
     */
    public void setScaleEnabled(boolean enabled) { }
    public void setScaleYEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setHighlightPerDragEnabled(boolean enabled) { }

    /** Shows the whole data range again. */
    public void fitScreen() {
        // Only redraws; MPAndroidChart's fitScreen also resets the zoom and drag of the view port.
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        float offset = Utils.convertDpToPixel(mMinOffset);
        mViewPortHandler.setChartDimens(getWidth(), getHeight(), offset + Utils.convertDpToPixel(mXAxis.getTextSize()));
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE}, right = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getValues().isEmpty()) continue;
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            range[0] = Math.min(range[0], Math.min(0f, set.getYMin()));
            range[1] = Math.max(range[1], set.getYMax());
        }
        mXAxis.calculate(xMin, xMax);
        calculate(mAxisLeft, left);
        calculate(mAxisRight, right);
        float dx = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), dx, mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), dx, mAxisRight.getAxisMaximum() - mAxisRight.getAxisMinimum(), mAxisRight.getAxisMinimum());
        mXAxisRenderer.computeAxis(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum(), false);
        mAxisRendererLeft.computeAxis(mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum(), false);
        mAxisRendererRight.computeAxis(mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum(), false);

        drawYAxis(canvas, mAxisLeft, mLeftAxisTransformer, mViewPortHandler.contentRect.left, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, mRightAxisTransformer, mViewPortHandler.contentRect.right, Paint.Align.LEFT);
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            Transformer t = getTransformer(set.getAxisDependency());
            if (set instanceof BarDataSet) drawBars(canvas, (BarDataSet) set, t, dx);
        }
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            Transformer t = getTransformer(set.getAxisDependency());
            if (set instanceof LineDataSet) drawLine(canvas, (LineDataSet) set, t);
        }
        mXAxisRenderer.renderAxisLabels(canvas);
    }

    private void calculate(YAxis axis, float[] range) {
        if (range[0] > range[1]) {
            range[0] = 0f;
            range[1] = 1f;
        }
        axis.calculate(range[0], range[1]);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer t, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        mPaint.setPathEffect(null);
        if (axis.isDrawGridLinesEnabled()) {
            mPaint.setColor(Color.LTGRAY);
            for (float v : axis.mEntries) canvas.drawLine(mViewPortHandler.contentRect.left, t.pixelY(v), mViewPortHandler.contentRect.right, t.pixelY(v), mPaint);
        }
        for (LimitLine line : axis.getLimitLines()) {
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(line.getLineWidth());
            mPaint.setPathEffect(line.getDash() == null ? null : new DashPathEffect(line.getDash(), 0f));
            float y = t.pixelY(line.getLimit());
            canvas.drawLine(mViewPortHandler.contentRect.left, y, mViewPortHandler.contentRect.right, y, mPaint);
        }
        mPaint.setPathEffect(null);
        if (axis.isDrawLabelsEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(axis.getTextColor());
            mPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
            mPaint.setTextAlign(align);
            for (float v : axis.mEntries) canvas.drawText(axis.getFormattedLabel(v), x, t.pixelY(v), mPaint);
        }
    }

    private void drawBars(Canvas canvas, BarDataSet set, Transformer t, float dx) {
        List<? extends Entry> values = set.getValues();
        // Each bar spans 80% of the content width divided by the entry count, while MPAndroidChart
        // sizes bars from the BarData's bar width in x-axis units.
        float half = mViewPortHandler.contentRect.width() / Math.max(values.size(), 1) * 0.4f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(set.getColor());
        for (Entry e : values) {
            float x = t.pixelX(e.getX());
            canvas.drawRect(x - half, t.pixelY(e.getY() * mAnimationPhaseY), x + half, t.pixelY(0f), mPaint);
        }
    }

    private void drawLine(Canvas canvas, LineDataSet set, Transformer t) {
        List<? extends Entry> values = set.getValues();
        if (values.isEmpty()) return;
        Path path = new Path();
        Entry first = values.get(0);
        path.moveTo(t.pixelX(first.getX()), t.pixelY(first.getY() * mAnimationPhaseY));
        float lastY = first.getY();
        for (int i = 1; i < values.size(); i++) {
            Entry e = values.get(i);
            // Every mode but STEPPED is drawn as straight segments, so bezier modes come out as
            // plain polylines here, unlike MPAndroidChart.
            if (set.getMode() == LineDataSet.Mode.STEPPED) path.lineTo(t.pixelX(e.getX()), t.pixelY(lastY * mAnimationPhaseY));
            path.lineTo(t.pixelX(e.getX()), t.pixelY(e.getY() * mAnimationPhaseY));
            lastY = e.getY();
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
        canvas.drawPath(path, mPaint);
        if (set.isDrawCirclesEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            // Circles take the line color and a fixed 3 dp radius, where MPAndroidChart uses the
            // set's circle color and radius.
            for (Entry e : values) canvas.drawCircle(t.pixelX(e.getX()), t.pixelY(e.getY() * mAnimationPhaseY), Utils.convertDpToPixel(3f), mPaint);
        }
    }
}
