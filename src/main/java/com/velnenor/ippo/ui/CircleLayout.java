package com.velnenor.ippo.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.util.FormatUtils;
import com.velnenor.ippo.workout.model.Task;

/**
 * A basic custom circle layout that places its children in a circle inside this ViewGroup.
 * Children come in pairs: an outer icon placed on the circle and an inner label placed on a
 * smaller inner circle at the same angle.
 */
public class CircleLayout extends FrameLayout {

    private PointF mLayoutCenter = new PointF(); // where to Center the circle

    private RectF mCircleRect = new RectF(); // bounds of the circle the arcs are drawn in

    private Paint mCircleStrokePaint = new Paint(); // The paint for the stroke around circle

    private Paint mCircleStrokeGapPaint = new Paint(); // dashed stroke for the gap segment

    private Paint mCircleFillPaint = new Paint(); // color of the fill circle behind each icon

    private float mCircleRadius = 0; // position of the icons

    private float mInnerCircleRadius; // position of the inner circle

    private float mCircleStrokeWidth = 5.0f; // width of the stroke around a circle

    private float mChildMaxWidth = -1.0f; // width of the widest child we have in the layout

    private float mChildMaxHeight = -1.0f; // height of the tallest child we have in the layout

    private double[] mAngles; //all the angles to use for the view items

    private float mInnerCircleRadiusDecrease; //how much smaller the inner circle is

    /**
     * @see android.widget.FrameLayout#FrameLayout(android.content.Context)
     */
    public CircleLayout(final Context context) {
        super(context);
        init(null);
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(android.content.Context, android.util.AttributeSet)
     */
    public CircleLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Rebuilds the children as (icon, label) pairs in that order, which getIndexOfOuterView and
     * getIndexOfInnerView rely on. Tasks after the first bonus are skipped, but the bonus itself
     * is still added.
     */
    public void setIntervals(Task[] intervals) {
        removeAllViews();
        boolean extraBonusesAdded = false;

        for (Task interval : intervals) {
            if (extraBonusesAdded) {
                break;
            }
            ImageView iv = new ImageView(getContext());
            iv.setBackgroundResource(R.drawable.white_circle);

            if (interval.isBonus()) {
                iv.setImageResource(R.drawable.ic_smr_bonus);
                extraBonusesAdded = true;
            } else if (interval.getType() == Task.Type.RUN) {
                iv.setImageResource(R.drawable.ic_smr_running);
            } else {
                iv.setImageResource(R.drawable.ic_smr_walking);
            }

            addView(iv, new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Every icon gets a label, even an empty one, so the children keep alternating icon
            // and label. Only non-bonus runs get text.
            TextView label = new TextView(getContext());
            label.setTextColor(getResources().getColor(android.R.color.white));
            if (interval.getType() == Task.Type.RUN && !interval.isBonus()) {
                label.setText(FormatUtils.timeToMSS(interval.getDuration()));
            }

            addView(label, new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A closing pair is always appended, so even an empty array yields one pair.
        ImageView iv = new ImageView(getContext());
        iv.setImageResource(R.drawable.ic_smr_2bonuses);
        addView(iv, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView label = new TextView(getContext());
        addView(label, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public CircleLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleLayout(
            final Context context, final AttributeSet attrs,
            final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        // Without attributes the decrease stays 0, so labels sit on the same circle as the icons.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.CircleLayout, 0, 0);
            try {
                // Falls back to 1 px when the attribute is absent.
                mInnerCircleRadiusDecrease = typedArray.getDimension(R.styleable.CircleLayout_innerRadius, 1.f);
            } finally {
                typedArray.recycle();
            }
        }

        mCircleStrokePaint.setColor(Color.WHITE);
        mCircleStrokePaint.setStrokeWidth(mCircleStrokeWidth);
        mCircleStrokePaint.setStyle(Paint.Style.STROKE);
        mCircleStrokeGapPaint.setColor(Color.WHITE);
        mCircleStrokeGapPaint.setStrokeWidth(mCircleStrokeWidth);
        mCircleStrokeGapPaint.setStyle(Paint.Style.STROKE);
        mCircleStrokeGapPaint.setPathEffect(
                new DashPathEffect(new float[]{6, 8}, 0));

        mCircleFillPaint.setColor(Color.MAGENTA);
        mCircleFillPaint.setStyle(Paint.Style.FILL);
        // ViewGroups skip onDraw by default. Without this the arcs and fill circles are never
        // drawn.
        setWillNotDraw(false);
    }

    /**
     * Set the color of the fill circle that is used to hide the overlapping child background.
     *
     * @param color the new color for the circle
     */
    public void setCircleFillColor(final int color) {
        mCircleFillPaint.setColor(color);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mLayoutCenter.x = w / 2;
        mLayoutCenter.y = h / 2;
        // Keeps icons inside the view: half the smaller side, minus the stroke, minus half the
        // largest child. For 600x600 with 80 px children this gives 300 - 5 - 40 = 255.
        mCircleRadius = Math.min(w, h) / 2 - (int) mCircleStrokeWidth
                - Math.max(mChildMaxHeight, mChildMaxWidth) / 2.0f;

        // inner circle is smaller by the configured decrease
        mInnerCircleRadius = mCircleRadius - mInnerCircleRadiusDecrease;
        // Angles are rebuilt only on a size change. onLayout and onDraw index this array by pair.
        mAngles = new double[getNumberOfViews()]; // create angles array

        // 270° is 12 o'clock on screen because y grows downward. Later angles advance clockwise.
        double startAngle = 270.0;
        // This is integer division, so 7 pairs give 51° steps rather than 51.43°. With no pairs
        // yet the divisor is 1, and there are no angles.
        double angleRange = 360 / Math.max(1, getNumberOfViews());

        for (int i = 0; i < getNumberOfViews(); i++) {
            mAngles[i] = startAngle + i * angleRange;
        }

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square from the width spec. The circle math assumes width equals height.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);

        // find the largest child width and height
        for (int currentChild = 0; currentChild < getChildCount(); currentChild++) {
            View child = getChildAt(currentChild);
            mChildMaxHeight = Math.max(child.getMeasuredHeight(), mChildMaxHeight);
            mChildMaxWidth = Math.max(child.getMeasuredWidth(), mChildMaxWidth);
        }

        final float maxDimen = Math.max(mChildMaxHeight, mChildMaxWidth);
        // Insets the arc bounds by half the largest child. Size 600 with 80 px children gives (40,
        // 40, 560, 560).
        mCircleRect.set(maxDimen / 2f, maxDimen / 2f, size - maxDimen / 2f, size - maxDimen / 2f);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
            final int right, final int bottom) {
        // FrameLayout's placement is the base. setX/setY then shift each child so its center lands
        // on the circle.
        super.onLayout(changed, left, top, right, bottom);
        final int numberOfChildren = getNumberOfViews();
        // setIntervals may change the number of pairs without a size change.
        if (mAngles.length != numberOfChildren) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }

        for (int currentChild = 0; currentChild < numberOfChildren; currentChild++) {
            int outerItem = getIndexOfOuterView(currentChild);
            int innerItem = getIndexOfInnerView(currentChild);

            double x = mCircleRadius * Math.cos(Math.toRadians(mAngles[currentChild]))
                    + getWidth() / 2;
            double y = mCircleRadius * Math.sin(Math.toRadians(mAngles[currentChild]))
                    + getHeight() / 2;

            View child = getChildAt(outerItem);
            int halfChildWidth = child.getMeasuredWidth() / 2;
            int halfChildHeight = child.getMeasuredHeight() / 2;

            child.setX((float) x - halfChildWidth);
            child.setY((float) y - halfChildHeight);

            // The label goes at the same angle as its icon, on the inner circle.
            x = mInnerCircleRadius * Math.cos(Math.toRadians(mAngles[currentChild]))
                    + getWidth() / 2;
            y = mInnerCircleRadius * Math.sin(Math.toRadians(mAngles[currentChild]))
                    + getHeight() / 2;

            child = getChildAt(innerItem);
            halfChildWidth = child.getMeasuredWidth() / 2;
            halfChildHeight = child.getMeasuredHeight() / 2;

            child.setX((float) x - halfChildWidth);
            child.setY((float) y - halfChildHeight);
        }
    }

    private int getNumberOfViews() {
        return getChildCount() / 2;
    }

    private int getIndexOfOuterView(int i) {
        return 2 * i;
    }

    private int getIndexOfInnerView(int i) {
        return 2 * i + 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Uses the same integer step as onSizeChanged, so each arc ends at the next icon.
        double angleRange = 360 / Math.max(1, getNumberOfViews());
        int outerItem;

        for (int i = 0; i < getNumberOfViews(); i++) {
            outerItem = getIndexOfOuterView(i);
            // Each arc runs from icon i to icon i+1. The last pair draws no arc, which leaves the
            // segment back to the first icon open. The segment leading into the last pair is
            // dashed.
            if (i != getNumberOfViews() - 1) {
                if (i == getNumberOfViews() - 2) {
                    canvas.drawArc(mCircleRect, (float) mAngles[i], (float) angleRange, false,
                            mCircleStrokeGapPaint);
                } else {
                    canvas.drawArc(mCircleRect, (float) mAngles[i], (float) angleRange, false,
                            mCircleStrokePaint);
                }
            }

            // Children are drawn after onDraw, so these fill circles cover the arc ends while the
            // icons stay on top. The extra 8 px keeps the stroke away from the icon edge. Half the
            // width is used on both axes, so only square children are centered.
            View child = getChildAt(outerItem);
            float radius = child.getMeasuredWidth() / 2;
            float extendedRadius = radius + 8;

            canvas.drawCircle(child.getX() + radius, child.getY() + radius, extendedRadius,
                    mCircleFillPaint);
        }
    }
}
