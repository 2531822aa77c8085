/*
 * Draws the chart's marker at the selected point, showing the workout's date and running time. The
 * layout is inflated once in the constructor and measured and laid out there, so it has a size
 * although it is never attached to a window. ProgressView fills it with refreshContent, then calls
 * draw with a point, which moves the canvas so the marker is centered there. Both text views get
 * the same text, and getXOffset shows only one of them, depending on which half of the canvas the
 * point is in.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.util.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Marker view
 */
public class MarkerView extends RelativeLayout {

    private final TextView mContentStart;
    private TextView mContentEnd;
    private final ImageView mIcon;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // Inflating with this as root attaches the layout and returns this, so the layout params,
        // measure and layout calls below apply to the marker itself.
        View view = LayoutInflater.from(getContext()).inflate(
                layoutResource, this);
        view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // Unspecified specs let the marker take its wrap-content size, and layout then gives
        // getWidth and getHeight real values for the offset methods.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        mContentEnd = (TextView) findViewById(R.id.contentEnd);
        mContentStart = (TextView) findViewById(R.id.contentStart);
        mIcon = (ImageView) findViewById(R.id.icon);
    }

    /**
     * Set the accent color
     */
    public void setAccentColor(int accentColor) {
        mContentStart.setTextColor(accentColor);
        mContentEnd.setTextColor(accentColor);
    }

    /**
     * Refresh the content of the marker
     */
    public void refreshContent(InsightFragment.ProgressItem item) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
        Date workoutDate = item.mWorkoutDate;
        String dateSection = sdf.format(workoutDate);
        String timeSection = FormatUtils.timeToHMMSSwithHoursOptional(item.mRunningTime);
        // Two spaces separate the date, in the same "MMM d" format as the insight interval label,
        // from the running time.
        String formatted = dateSection + "  " + timeSection;
        mContentEnd.setText(formatted);
        mContentStart.setText(formatted);
    }

    /**
     * Get the marker offset from a given x position
     */
    public int getXOffset(int width, float posx) {
        // Integer division: with width 1000, posx 700 shows mContentStart, while posx 500 is not
        // greater than 500 and shows mContentEnd.
        mContentStart.setVisibility(posx > width / 2 ? VISIBLE : INVISIBLE);
        mContentEnd.setVisibility(posx > width / 2 ? INVISIBLE : VISIBLE);
        return -(getWidth() / 2);
    }

    /**
     * Get the marker offset from a given y position
     */
    public int getYOffset() {
        return -(getHeight() / 2);
    }

    /**
     * Draw the marker on a canvas at a given position
     */
    public void draw(Canvas c, float posx, float posy) {
        // The canvas is moved to the marker's top-left, the view is drawn at that origin, and the
        // move is undone so later drawing on the same canvas is unaffected.
        float lx = posx + getXOffset(c.getWidth(), posx);
        float ly = posy + getYOffset();
        c.translate(lx, ly);
        draw(c);
        c.translate(-lx, -ly);
    }

}
