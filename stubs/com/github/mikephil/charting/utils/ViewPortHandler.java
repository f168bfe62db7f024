// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The content area of a chart, in pixels. */
public class ViewPortHandler {
    public final RectF contentRect = new RectF();

    public void setChartDimens(float width, float height, float offset) {
        contentRect.set(offset, offset, Math.max(offset, width - offset), Math.max(offset, height - offset));
    }
}
