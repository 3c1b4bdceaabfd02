// Stand-in for the chart library, written for this project: x labels, data sets and limit lines.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.LimitLine;

import java.util.ArrayList;
import java.util.List;

public class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> mXVals;
    private final List<T> mDataSets;
    private final List<LimitLine> mLimitLines = new ArrayList<LimitLine>();

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() { return mXVals; }
    public List<T> getDataSets() { return mDataSets; }
    /**
     * An index outside the list throws here; the library's ChartData returns null instead.
     */
    public T getDataSetByIndex(int index) { return mDataSets.get(index); }
    public void addLimitLine(LimitLine line) { mLimitLines.add(line); }
    public List<LimitLine> getLimitLines() { return mLimitLines; }
}
