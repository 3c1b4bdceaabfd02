// Stand-in for the chart library, written for this project: how the x labels are drawn.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class XLabels {
    public enum XLabelPosition { BOTTOM }

    private boolean mCenter = true;
    private int mTextColor = Color.BLACK;

    /** Labels are drawn only at this one position. */
    public void setPosition(XLabelPosition position) { }

    /** True centres each label under its point or bar; false starts it at the bar's left edge. */
    public void setCenterXLabelText(boolean center) { mCenter = center; }
    public boolean isCenterXLabelText() { return mCenter; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
}
