// Stand-in for MPAndroidChart (API of 3.0.x), which no registry here serves: only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public interface IDataSet<T extends Entry> {
    float getYMin();
    float getYMax();
    float getXMin();
    float getXMax();
    List<T> getValues();
    int getColor();
    String getLabel();
    YAxis.AxisDependency getAxisDependency();
    boolean isDrawValuesEnabled();
    IValueFormatter getValueFormatter();
    float getValueTextSize();
}
