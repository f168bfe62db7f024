// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/** Entries of one line or bar series, with how they are drawn. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private final List<T> values;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private IValueFormatter valueFormatter;
    private float valueTextSize = 9f;
    private boolean drawIcons = true;
    private MPPointF iconsOffset = new MPPointF(0f, 0f);
    private boolean drawValues = true;
    private boolean highlightEnabled = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> values, String label) {
        // A null list is kept as is, so the min/max scans throw, whereas the library puts an empty
        // list in its place.
        this.values = values;
        this.label = label;
    }

    @Override public List<T> getValues() { return values; }
    @Override public String getLabel() { return label; }

    /**
     * Scans all entries on every call, where the library caches these values through calcMinMax.
     */
    @Override
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T e : values) min = Math.min(min, e.getY());
        return min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T e : values) max = Math.max(max, e.getY());
        return max;
    }

    @Override
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T e : values) min = Math.min(min, e.getX());
        return min;
    }

    @Override
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T e : values) max = Math.max(max, e.getX());
        return max;
    }

    @Override public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    @Override public IValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(IValueFormatter valueFormatter) { this.valueFormatter = valueFormatter; }
    @Override public float getValueTextSize() { return valueTextSize; }
    public void setValueTextSize(float size) { this.valueTextSize = size; }
    public void setDrawIcons(boolean enabled) { this.drawIcons = enabled; }
    public boolean isDrawIconsEnabled() { return drawIcons; }
    public void setIconsOffset(MPPointF offset) { this.iconsOffset = offset; }
    public MPPointF getIconsOffset() { return iconsOffset; }
    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    public void setHighlightEnabled(boolean enabled) { this.highlightEnabled = enabled; }
    public boolean isHighlightEnabled() { return highlightEnabled; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { this.axisDependency = dependency; }
    @Override public YAxis.AxisDependency getAxisDependency() { return axisDependency; }
}
