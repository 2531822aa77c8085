package com.velnenor.ippo.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.velnenor.ippo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress view showing a visual representation of the exercise progress
 */
public class ProgressView extends RelativeLayout {

    /**
     * Sizes are in dp and are multiplied by mDensity before use.
     */
    private static final int MIN_DIST = 50;
    private static final int MIN_STEP = 40;
    private static final int PATH_STROKE_WIDTH = 3;
    private static final int RADIUS = 10;
    private static final int PADDING = 20;

    private MarkerView mHighlightView;
    /**
     * Pixel positions of the dots for the adapter's current window only.
     */
    private final List<Dot> mVisibleDots = new ArrayList<Dot>();
    private float mDensity;
    private Paint mPaint;
    private Paint mCirclePaint;
    private Dot mSelected;
    private InsightFragment.ProgressAdapter mAdapter;
    private DataSetObserver mDataSetObserver;

    /**
     * A single data point of the graph
     */
    static class Dot {
        PointF getPoint() {
            return new PointF(mXValue, mYValue);
        }

        int mId;

        float mXValue;

        float mYValue;

        Dot(int id, float xValue, float yValue) {
            mId = id;
            mXValue = xValue;
            mYValue = yValue;
        }
    }

    /**
     * constructor
     */
    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    /**
     * constructor
     */
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * constructor
     */
    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Set the adapter for this visual graph view.
     */
    public void setAdapter(InsightFragment.ProgressAdapter adapter) {
        // The old adapter's observer is removed first so it stops redrawing this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;
        if (mAdapter != null) {
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    handleDataSetChanged();
                }
            };
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }

        // Syncs the dots to the adapter right away instead of waiting for the next change.
        handleDataSetChanged();
    }

    private void handleDataSetChanged() {
        // Feed the adapter data to the view; without an adapter there are no dots.
        setData(mAdapter != null ? mAdapter.getVisibleItems() : null);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        mHighlightView = new MarkerView(context, R.layout.custom_marker_view);
        mDensity = getResources().getDisplayMetrics().density;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(densityIndependant(PATH_STROKE_WIDTH));

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(Color.WHITE);
    }

    private float densityIndependant(int size) {
        return mDensity * size;
    }

    /**
     * True until the first non-empty data set arrives; after that the selection follows the
     * previous dot.
     */
    private boolean mIsFirstVisiblePage = true;

    private void setData(List<InsightFragment.ProgressItem> data) {
        mVisibleDots.clear();

        if (data != null && !data.isEmpty()) {
            long maxValue = mAdapter.getMaxValue();
            long minValue = mAdapter.getMinValue();
            // The divisor is at least 1, so a single item causes no division by zero. Example: 10
            // items, width 1080, density 3 gives (1080 - 120) / 9 ≈ 106.7, which is below MIN_STEP
            // (120 px) and is kept.
            int modSize = Math.max(1, data.size() - 1);
            // Drawable height between the top and bottom padding.
            float graphHeight = getHeight() - densityIndependant(PADDING) * 2;
            float stepWidth = (getWidth() - densityIndependant(PADDING) * 2) / modSize;
            // The horizontal step between dots never exceeds MIN_STEP.
            if (!(stepWidth < densityIndependant(MIN_STEP))) {
                stepWidth = densityIndependant(MIN_STEP);
            }

            for (int i = 0; i < data.size(); i++) {
                InsightFragment.ProgressItem item = data.get(i);

                long value = item.mRunningTime;

                // Convert to abs values
                float newX = i * stepWidth + densityIndependant(PADDING);

                // The minimum value sits on the bottom padding line and the maximum on the top
                // one. Example: min 600, max 1800, value 1200 gives a fraction of 1/2, so the dot
                // is half of graphHeight above the bottom. Equal values stay at the bottom.
                float newY = (float) (getHeight() - densityIndependant(PADDING) - graphHeight
                        * (1.0 * (value - minValue) / Math.max(1, maxValue - minValue)));

                mVisibleDots.add(new Dot(item.mId, newX, newY));
            }
        }

        // If this is the first page of data, select the last element.
        // If not, follow the selected element.
        if (mIsFirstVisiblePage && !mVisibleDots.isEmpty()) {
            mSelected = mVisibleDots.get(mVisibleDots.size() - 1);
            mIsFirstVisiblePage = false;
        } else if (mSelected != null) {
            // After paging, the dot nearest the old position is selected, with no distance limit.
            mSelected = findNearestPoint(mSelected.mXValue, mSelected.mYValue, true);
        }

        invalidate();
    }

    /**
     * Set the highlight color for the graph
     */
    public void setHighlightColor(int accentColor) {
        mHighlightView.setAccentColor(accentColor);
    }

    /**
     * Select the point nearest to where the touch ends
     */
    @NonNull
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float xPos = event.getX();
        float yPos = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // Selects the nearest dot within MIN_DIST dp of the touch, or clears the selection
                // if none is that close.
                mSelected = findNearestPoint(xPos, yPos, false);
                invalidate();
                break;
            default:
                break;
        }
        // Consuming every event, including ACTION_DOWN, is what lets this view receive ACTION_UP.
        return true;
    }

    /**
     * Get the nearest point from a given x and y value.
     */
    private Dot findNearestPoint(float xValue, float yValue, boolean ignoreMinDistance) {
        Dot smallest = null;
        if (mVisibleDots != null && !mVisibleDots.isEmpty()) {
            float smallestDistance = Float.MAX_VALUE;
            for (Dot d : mVisibleDots) {
                PointF p = d.getPoint();
                float dx = xValue - p.x;
                float dy = yValue - p.y;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist < smallestDistance) {
                    smallestDistance = dist;
                    smallest = d;
                }
            }
            // The distance limit applies to touches only; re-selection after a data change passes
            // true.
            if (!ignoreMinDistance && smallestDistance > densityIndependant(MIN_DIST)) {
                smallest = null;
            }
        }
        return smallest;
    }

    /**
     * Draw the data
     */
    private void drawData(Canvas c) {
        if (!mVisibleDots.isEmpty()) {
            Path path = new Path();
            float oldX = 0;
            float oldY = 0;

            for (int i = 0; i < mVisibleDots.size(); i++) {
                Dot d = mVisibleDots.get(i);
                PointF p = d.getPoint();

                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    // The control point is the previous dot, so each segment is drawn as a
                    // straight line.
                    path.quadTo(oldX, oldY, p.x, p.y);
                }

                c.drawCircle(p.x, p.y, densityIndependant(RADIUS), mCirclePaint);
                oldX = p.x;
                oldY = p.y;
            }
            c.drawPath(path, mPaint);
        }
    }

    /**
     * Draw the highlighted marker
     */
    private void drawHighlight(Canvas c) {
        if (mSelected != null) {
            PointF p = mSelected.getPoint();
            // mSelected.mId is an index into the full adapter data, not the visible window, so the
            // item is looked up with getItem.
            mHighlightView.refreshContent(mAdapter.getItem(mSelected.mId));

            // Measure and layout the datepopup so it sticky with the graph.
            mHighlightView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mHighlightView.layout(0, 0, mHighlightView.getMeasuredWidth(),
                    mHighlightView.getMeasuredHeight());

            // If the marker's top would go above the view, it is pushed down. Example: marker
            // height 80, p.y 30 gives 30 - 40 ≤ 0, so y = 50 and the marker is centered at 80.
            if (p.y - (mHighlightView.getHeight() / 2) <= 0) {
                float y = mHighlightView.getHeight() - p.y;
                mHighlightView.draw(c, p.x, p.y + y);
            } else {
                mHighlightView.draw(c, p.x, p.y);
            }
        }
    }

    /**
     * Callback to draw the data and the highlighted marker
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.restore();
        drawData(canvas);
        drawHighlight(canvas);
    }
}
