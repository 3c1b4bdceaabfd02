// Stand-in for the chart library, written for this project: draws each data set as a line with
// circles at its entries, the points spread evenly over the x labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected float px(int xIndex) {
        int n = mData.getXVals().size();
        return n < 2 ? (mLeft + mRight) / 2 : mLeft + xIndex * (mRight - mLeft) / (n - 1);
    }

    @Override
    protected float slot() { return 0; }

    @Override
    protected void drawData(Canvas c) {
        Paint p = getPaint(DATA);
        for (LineDataSet s : mData.getDataSets()) {
            Path path = new Path();
            for (Entry e : s.getYVals()) {
                if (path.isEmpty()) path.moveTo(px(e.getXIndex()), py(e.getVal()));
                else path.lineTo(px(e.getXIndex()), py(e.getVal()));
            }
            p.setStyle(Paint.Style.STROKE);
            p.setColor(s.getColor());
            p.setStrokeWidth(s.getLineWidth() * mDensity);
            c.drawPath(path, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(s.getCircleColor());
            // Circles are always drawn here, sized from the line width; the library's LineDataSet
            // can turn circles off and has its own circle size setting.
            for (Entry e : s.getYVals())
                c.drawCircle(px(e.getXIndex()), py(e.getVal()), (s.getLineWidth() / 2 + 3) * mDensity, p);
        }
    }
}
