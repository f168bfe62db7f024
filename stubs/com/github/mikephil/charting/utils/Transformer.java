// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.utils;

/** Maps values of one axis pair onto the content area of the chart. */
public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xMin, xRange = 1f, yMin, yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        xRange = deltaX == 0f ? 1f : deltaX;
        yMin = yChartMin;
        yRange = deltaY == 0f ? 1f : deltaY;
    }

    public float pixelX(float x) {
        return viewPortHandler.contentRect.left + (x - xMin) / xRange * viewPortHandler.contentRect.width();
    }

    public float pixelY(float y) {
        return viewPortHandler.contentRect.bottom - (y - yMin) / yRange * viewPortHandler.contentRect.height();
    }
}
