// Stand-in for the chart library, written for this project: how the y labels are drawn.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class YLabels {
    public enum YLabelPosition { LEFT }

    private int mLabelCount = 6;
    private int mTextColor = Color.BLACK;

    public void setLabelCount(int count) { mLabelCount = count; }
    public int getLabelCount() { return mLabelCount; }
    /** Labels are drawn only at this one position. */
    public void setPosition(YLabelPosition position) { }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
}
