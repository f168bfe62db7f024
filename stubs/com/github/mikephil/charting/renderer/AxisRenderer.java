// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Computes the label values of an axis. */
public abstract class AxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final AxisBase mAxis;
    protected final Transformer mTrans;

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        mViewPortHandler = viewPortHandler;
        mTrans = trans;
        mAxis = axis;
    }

    public void computeAxis(float min, float max, boolean inverted) {
        // The label count is fixed at six and the interval is left raw here, whereas
        // MPAndroidChart reads the axis's label count and rounds the step.
        int labelCount = 6;
        float interval = (max - min) / (labelCount - 1);
        if (mAxis.isGranularityEnabled() && interval < mAxis.getGranularity()) {
            interval = mAxis.getGranularity();
        }
        if (interval <= 0f) {
            mAxis.mEntries = new float[]{min};
            return;
        }
        int n = (int) Math.floor((max - min) / interval) + 1;
        mAxis.mEntries = new float[n];
        for (int i = 0; i < n; i++) {
            mAxis.mEntries[i] = min + i * interval;
        }
    }
}
