// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private Mode mode = Mode.LINEAR;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private float lineWidth = 1f;
    private boolean drawVerticalHighlight = true;
    private boolean drawHorizontalHighlight = true;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }
    public Drawable getFillDrawable() { return fillDrawable; }
    public void setFillDrawable(Drawable drawable) { this.fillDrawable = drawable; }
    public float getLineWidth() { return lineWidth; }
    /**
     * Stores the width as given; the library clamps it to 0.2 through 10 and converts it from dp
     * to pixels.
     */
    public void setLineWidth(float width) { this.lineWidth = width; }
    public void setDrawVerticalHighlightIndicator(boolean enabled) { this.drawVerticalHighlight = enabled; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { this.drawHorizontalHighlight = enabled; }
}
