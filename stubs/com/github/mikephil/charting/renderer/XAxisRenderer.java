// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer extends AxisRenderer {
    protected final XAxis mXAxis;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Draws the labels of the x axis below the content area. */
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) return;
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
        float y = mViewPortHandler.contentRect.bottom + mAxisLabelPaint.getTextSize() + mXAxis.getYOffset();
        for (float value : mXAxis.mEntries) {
            drawLabel(c, mXAxis.getFormattedLabel(value), mTrans.pixelX(value), y, new MPPointF(0.5f, 0f), 0f);
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        // The anchor and angle are ignored here; MPAndroidChart's drawLabel passes both to
        // Utils.drawXAxisValue, which offsets and rotates the text.
        c.drawText(formattedLabel, x, y, mAxisLabelPaint);
    }
}
