// Stand-in for MPAndroidChart, which the registries here do not serve: only the members the app
// calls, written from its calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Draws each data set as a straight line in its colour and width, scaled to the axis minimum and
 * maximum (or the data's), with x labels from the x axis' formatter (else whole values): a forced
 * label count spreads them evenly, otherwise they stand on whole multiples of a whole step, the
 * visible range over the label count. A pinch on a touch-enabled chart zooms the x axis from its
 * left end and is reported to the gesture listener.
 */
public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;
    private LineData mData;
    private boolean mTouchEnabled = true;
    private float mMinOffset = 15f;
    private float mZoom = 1f;
    private OnChartGestureListener mGestureListener;
    private MotionEvent mCurrentEvent;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                mZoom = Math.max(1f, mZoom * factor);
                if (mGestureListener != null)
                    mGestureListener.onChartScale(mCurrentEvent, factor, 1f);
                invalidate();
                return true;
            }
        });
    }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public Legend getLegend() { return mLegend; }
    public LineData getLineData() { return mData; }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setMinOffset(float offset) { mMinOffset = offset; }
    public void setOnChartGestureListener(OnChartGestureListener listener) { mGestureListener = listener; }
    public void setDescription(Description description) { }
    public void setDrawBorders(boolean draw) { }

    /** The x zoom, 1 when not zoomed. */
    @Override
    public float getScaleX() { return mZoom; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled)
            return false;
        mCurrentEvent = event;
        mScaleDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null)
            return;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        if (!Float.isNaN(mXAxis.minimum)) xMin = mXAxis.minimum;
        if (!Float.isNaN(mXAxis.maximum)) xMax = mXAxis.maximum;
        if (!Float.isNaN(mAxisLeft.minimum)) yMin = mAxisLeft.minimum;
        if (!Float.isNaN(mAxisLeft.maximum)) yMax = mAxisLeft.maximum;
        if (xMin > xMax || yMin > yMax)
            return;
        xMax = xMin + (xMax - xMin) / mZoom;

        float density = getResources().getDisplayMetrics().density;
        boolean labels = mXAxis.enabled && mXAxis.drawLabels;
        mPaint.setTextSize(mXAxis.textSize * density);
        mPaint.setTypeface(mXAxis.typeface);
        float left = mMinOffset, right = getWidth() - mMinOffset, top = mMinOffset;
        float bottom = getHeight() - mMinOffset - (labels ? mPaint.getTextSize() * 1.5f : 0);
        float xRange = xMax > xMin ? xMax - xMin : 1, yRange = yMax > yMin ? yMax - yMin : 1;

        if (labels) {
            mPaint.setColor(mXAxis.textColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            int count = Math.max(mXAxis.labelCount, 2);
            float step = Math.max(1, (float) Math.ceil(xRange / count)), first = (float) Math.ceil(xMin / step) * step;
            if (!mXAxis.forceLabelCount)
                count = (int) Math.floor((xMax - first) / step) + 1;
            for (int i = 0; i < count; i++) {
                float value = mXAxis.forceLabelCount ? xMin + (xMax - xMin) * i / (count - 1) : first + i * step;
                String label = mXAxis.valueFormatter != null ? mXAxis.valueFormatter.getAxisLabel(value, mXAxis) : String.valueOf(Math.round(value));
                canvas.drawText(label, left + (value - xMin) / xRange * (right - left), getHeight() - mMinOffset, mPaint);
            }
        }

        mPaint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getX() - xMin) / xRange * (right - left), y = bottom - (e.getY() - yMin) / yRange * (bottom - top);
                if (i > 0)
                    canvas.drawLine(lastX, lastY, x, y, mPaint);
                if (set.isDrawCirclesEnabled())
                    canvas.drawCircle(x, y, 3 * density, mPaint);
                lastX = x;
                lastY = y;
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
    }
}
