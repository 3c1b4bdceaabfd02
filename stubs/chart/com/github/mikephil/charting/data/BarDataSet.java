// Stand-in for the chart library, written for this project: entries drawn as bars.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private float mBarSpace = 15f;

    public BarDataSet(List<BarEntry> yVals, String label) { super(yVals, label); }

    /** Share of each bar's slot left empty, in percent. */
    public void setBarSpacePercent(float percent) { mBarSpace = percent; }
    public float getBarSpacePercent() { return mBarSpace; }
}
