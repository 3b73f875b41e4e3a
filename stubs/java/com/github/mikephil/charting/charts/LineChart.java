/*
 * Stand-in for MPAndroidChart 2.x, written for this project: only what the CPR trainer's chart uses.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Draws each visible data set of its LineData as a line: an entry's x index is spread over the
 * width, its value between the smallest and largest value of all sets. Axes, legend and
 * description are drawn around it. One finger drags, two fingers zoom and a tap marks the index
 * under it.
 */
public class LineChart extends View {

    private static final String NO_DATA_TEXT = "No chart data available.";
    private static final int Y_LABEL_COUNT = 5;
    /**
     * Circles and values are drawn only while at most this many x indexes are on screen.
     */
    private static final int MAX_DETAILED_POINTS = 40;
    private static final int GRID_COLOR = Color.GRAY;
    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final int HIGHLIGHT_COLOR = Color.rgb(255, 187, 115);

    private LineData mData;
    /**
     * The description defaults to "" here, so none is drawn unless set; MPAndroidChart 2.x draws
     * "Description" in the lower right corner until setDescription("") is called.
     */
    private String mDescription = "";
    private String mNoDataTextDescription = "";
    private boolean mHighlightEnabled = true;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = true;
    private int mHighlightIndex = -1;

    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final DecimalFormat mLabelFormat = new DecimalFormat("#.##");
    private final float mDensity;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mDragEnabled || mScaleGestureDetector.isInProgress()) return false;
                mViewPortHandler.translate(-distanceX, -distanceY);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!mHighlightEnabled) return false;
                int count = mData.getXVals().size();
                int index = count > 1 ? Math.round(mViewPortHandler.xFraction(e.getX()) * (count - 1)) : 0;
                // A second tap on the marked index clears the mark.
                mHighlightIndex = (index < 0 || index >= count || index == mHighlightIndex) ? -1 : index;
                invalidate();
                return true;
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mScaleEnabled) return false;
                // Pinch zoom scales both axes alike; otherwise each follows the fingers' spread along it.
                float factorX = mPinchZoom ? detector.getScaleFactor() : spanRatio(detector.getCurrentSpanX(), detector.getPreviousSpanX());
                float factorY = mPinchZoom ? detector.getScaleFactor() : spanRatio(detector.getCurrentSpanY(), detector.getPreviousSpanY());
                mViewPortHandler.zoom(factorX, factorY, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    private static float spanRatio(float current, float previous) {
        return previous > 0 ? current / previous : 1f;
    }

    public void setData(LineData data) {
        mData = data;
        mHighlightIndex = -1;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Text drawn in the lower right corner; empty draws none.
     */
    public void setDescription(String desc) {
        mDescription = desc;
    }

    /**
     * Extra line shown under the no-data message.
     */
    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /**
     * The least zoom along each axis; the chart zooms in at once if it shows more than that.
     */
    public void setScaleMinima(float scaleX, float scaleY) {
        mViewPortHandler.setMinimumScales(scaleX, scaleY);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return super.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = mPaint.getTextSize();
        float pad = 5 * mDensity;
        mPaint.setStyle(Paint.Style.FILL);

        if (mData == null || mData.getXVals().isEmpty()) {
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, mPaint);
            if (mNoDataTextDescription != null && !mNoDataTextDescription.isEmpty())
                canvas.drawText(mNoDataTextDescription, getWidth() / 2f, getHeight() / 2f + textSize * 1.5f, mPaint);
            return;
        }

        List<String> xVals = mData.getXVals();
        List<LineDataSet> dataSets = mData.getDataSets();
        // Both Y axes share one range taken from the smallest and largest value of all sets, with
        // no start at zero; in MPAndroidChart 2.x each YAxis computes its own range from the sets
        // that depend on it and starts at zero by default.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        } else if (min == max) {
            min -= 1f;
            max += 1f;
        }

        // Lay out the content area inside the axis labels, the legend and the description.
        float lineHeight = textSize * 1.5f;
        float yLabelWidth = Math.max(mPaint.measureText(mLabelFormat.format(min)), mPaint.measureText(mLabelFormat.format(max))) + 2 * pad;
        float bottom = getHeight() - pad;
        if (mLegend.isEnabled() || !mDescription.isEmpty()) bottom -= lineHeight;
        if (mXAxis.isEnabled()) bottom -= lineHeight;
        mViewPortHandler.setContentRect(mAxisLeft.isEnabled() ? yLabelWidth : pad, pad,
                getWidth() - (mAxisRight.isEnabled() ? yLabelWidth : pad), bottom);
        RectF content = mViewPortHandler.getContentRect();

        if (mDrawGridBackground) {
            mPaint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(content, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, true, min, max, pad);
        drawYAxis(canvas, mAxisRight, false, min, max, pad);
        drawXAxis(canvas, xVals, pad, lineHeight);

        canvas.save();
        canvas.clipRect(content);
        float visibleIndexes = (xVals.size() - 1) / mViewPortHandler.getScaleX() + 1;
        boolean detailed = visibleIndexes <= MAX_DETAILED_POINTS;
        for (int s = 0; s < dataSets.size(); s++) {
            LineDataSet set = dataSets.get(s);
            List<Entry> entries = set.getYVals();
            if (!set.isVisible() || entries.isEmpty()) continue;

            mPath.reset();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = xPixel(e.getXIndex(), xVals.size());
                float y = mViewPortHandler.yPixel((e.getVal() - min) / (max - min));
                if (i == 0) mPath.moveTo(x, y);
                else mPath.lineTo(x, y);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            mPaint.setColor(set.getColor());
            canvas.drawPath(mPath, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            if (!detailed) continue;

            float radius = set.getCircleSize() * mDensity;
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : entries) {
                float x = xPixel(e.getXIndex(), xVals.size());
                float y = mViewPortHandler.yPixel((e.getVal() - min) / (max - min));
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, mPaint);
                mPaint.setColor(set.getCircleColorHole());
                canvas.drawCircle(x, y, radius / 2f, mPaint);
                if (set.isDrawValuesEnabled()) {
                    String text = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(e.getVal(), e, s, mViewPortHandler)
                            : mLabelFormat.format(e.getVal());
                    mPaint.setColor(Color.BLACK);
                    canvas.drawText(text, x, y - radius - pad / 2f, mPaint);
                }
            }
        }
        if (mHighlightIndex >= 0 && mHighlightIndex < xVals.size()) {
            float x = xPixel(mHighlightIndex, xVals.size());
            mPaint.setColor(HIGHLIGHT_COLOR);
            mPaint.setStrokeWidth(mDensity);
            canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        }
        canvas.restore();

        drawLegend(canvas, dataSets, pad);
        if (!mDescription.isEmpty()) {
            mPaint.setColor(Color.BLACK);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - pad, getHeight() - pad - mPaint.descent(), mPaint);
        }
    }

    private float xPixel(int xIndex, int count) {
        return mViewPortHandler.xPixel(count > 1 ? xIndex / (float) (count - 1) : 0.5f);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left, float min, float max, float pad) {
        if (!axis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mPaint.setStrokeWidth(mDensity / 2f);
        for (int i = 0; i <= Y_LABEL_COUNT; i++) {
            float y = content.bottom - i * content.height() / Y_LABEL_COUNT;
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(GRID_COLOR);
                canvas.drawLine(content.left, y, content.right, y, mPaint);
            }
            float value = min + mViewPortHandler.yFraction(y) * (max - min);
            mPaint.setColor(axis.getTextColor());
            canvas.drawText(mLabelFormat.format(value), left ? content.left - pad : content.right + pad,
                    y + mPaint.getTextSize() / 3f, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, List<String> xVals, float pad, float lineHeight) {
        if (!mXAxis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        float labelWidth = 0f;
        for (String label : xVals) labelWidth = Math.max(labelWidth, mPaint.measureText(label));
        // Skip labels so that neighbours keep at least one label width between them.
        float indexWidth = xVals.size() > 1 ? content.width() * mViewPortHandler.getScaleX() / (xVals.size() - 1) : content.width();
        int step = Math.max(1, (int) Math.ceil(2 * labelWidth / indexWidth));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(mDensity / 2f);
        for (int i = 0; i < xVals.size(); i += step) {
            float x = xPixel(i, xVals.size());
            if (x < content.left - 1f || x > content.right + 1f) continue;
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(GRID_COLOR);
                canvas.drawLine(x, content.top, x, content.bottom, mPaint);
            }
            String label = xVals.get(i);
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = mPaint.measureText(label) / 2f;
                x = Math.max(half, Math.min(getWidth() - half, x));
            }
            mPaint.setColor(mXAxis.getTextColor());
            canvas.drawText(label, x, content.bottom + lineHeight - pad / 2f, mPaint);
        }
    }

    private void drawLegend(Canvas canvas, List<LineDataSet> dataSets, float pad) {
        if (!mLegend.isEnabled()) return;
        float formSize = mPaint.getTextSize();
        float baseline = getHeight() - pad - mPaint.descent();
        float centerY = baseline - formSize / 3f;
        float x = pad;
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (LineDataSet set : dataSets) {
            mPaint.setColor(set.getColor());
            if (mLegend.getForm() == Legend.LegendForm.LINE) {
                mPaint.setStrokeWidth(3 * mDensity);
                canvas.drawLine(x, centerY, x + 2 * formSize, centerY, mPaint);
                x += 2 * formSize + pad;
            } else {
                canvas.drawRect(x, centerY - formSize / 2f, x + formSize, centerY + formSize / 2f, mPaint);
                x += formSize + pad;
            }
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(set.getLabel(), x, baseline, mPaint);
            x += mPaint.measureText(set.getLabel()) + 2 * pad;
        }
    }
}
