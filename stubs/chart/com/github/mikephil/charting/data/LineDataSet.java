// Stand-in for the chart library, written for this project: entries drawn as a line with circles.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    private float mLineWidth = 1f;
    private Integer mCircleColor;

    public LineDataSet(List<Entry> yVals, String label) { super(yVals, label); }
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
    public void setCircleColor(int color) { mCircleColor = color; }

    /** The line's colour until a circle colour is set. */
    public int getCircleColor() { return mCircleColor != null ? mCircleColor : getColor(); }
}
