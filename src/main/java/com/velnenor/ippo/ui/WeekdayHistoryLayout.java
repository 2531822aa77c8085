package com.velnenor.ippo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.ippo.R;

import java.util.Calendar;

/**
 * A view containing 7 small circles representing each day of the week.
 * Their image determines whether the user has worked out during the
 * corresponding day or not.
 */
public class WeekdayHistoryLayout extends LinearLayout {

    /**
     * The different statuses a weekday can have.
     */
    public enum WeekdayStatus {
        INCOMPLETE, COMPLETE, REMAINING;
    }

    /**
     * The weekdays, starting with Monday.
     */
    public enum Weekday {
        /**
         * Values run 0 to 6 starting from Monday. This differs from Calendar, where SUNDAY is 1
         * and MONDAY is 2.
         */
        MONDAY(0), TUESDAY(1), WEDNESDAY(2),
        THURSDAY(3), FRIDAY(4), SATURDAY(5),
        SUNDAY(6);

        private int mValue = 0;
        private Weekday(final int value) {
            mValue = value;
        }

        /**
         * Converts a value from {@link Calendar} to a {@link Weekday}.
         * @param value The value to convert.
         * @return The corresponding {@link Weekday}.
         */
        public static Weekday fromCalendarDate(final int value) {
            // For example, Calendar.MONDAY (2) gives MONDAY (value 0). Any value other than Monday
            // to Saturday, including out-of-range values, gives SUNDAY.
            return value == Calendar.MONDAY ?
                    WeekdayHistoryLayout.Weekday.MONDAY :
                    (value == Calendar.TUESDAY ?
                            WeekdayHistoryLayout.Weekday.TUESDAY
                            : (value == Calendar.WEDNESDAY ?
                                    WeekdayHistoryLayout.Weekday.WEDNESDAY
                                    : (value == Calendar.THURSDAY ?
                                            WeekdayHistoryLayout.Weekday.THURSDAY : (value == Calendar.FRIDAY ?
                                                    WeekdayHistoryLayout.Weekday.FRIDAY : (value == Calendar.SATURDAY ?
                                                            WeekdayHistoryLayout.Weekday.SATURDAY : WeekdayHistoryLayout.Weekday.SUNDAY)))));
        }

        /** Converts an int in the range [0 - 6] to a {@link Weekday}; other values give Monday. */
        public static Weekday fromInt(final int value) {
            return value == MONDAY.mValue ?
                    MONDAY : (value == TUESDAY.mValue ? TUESDAY : (value == WEDNESDAY.mValue ? WEDNESDAY : (value == THURSDAY.mValue ?
                            THURSDAY : (value == FRIDAY.mValue ? FRIDAY : (value == SATURDAY.mValue ? SATURDAY
                                    : (value == SUNDAY.mValue ? SUNDAY : MONDAY))))));
        }
    }

    /**
     * The day views are null until onFinishInflate has run.
     */
    private View mMonday;
    private View mTuesday;
    private View mWednesday;
    private View mThursday;
    private View mFriday;
    private View mSaturday;
    private View mSunday;

    /**
     * Constructor, see {@link LinearLayout#LinearLayout(Context)}.
     * @param context Application context.
     */
    public WeekdayHistoryLayout(final Context context) {
        super(context);
        init();
    }

    /**
     * Constructor, see {@link LinearLayout#LinearLayout(Context, AttributeSet)}.
     * @param context Application context.
     * @param attrs Xml attribute set.
     */
    public WeekdayHistoryLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor, see {@link LinearLayout#LinearLayout(Context, AttributeSet, int)}.
     * @param context Application context.
     * @param attrs Xml attribute set.
     * @param defStyle The default style to apply to this view.
     */
    public WeekdayHistoryLayout(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Constructor, see
     * {@link LinearLayout#LinearLayout(Context, AttributeSet, int, int)}.
     * @param context Application context.
     * @param attrs Xml attribute set.
     * @param defStyle The default style to apply to this view.
     * @param defStyleRes A resource identifier of a style resource that supplies default values
     *     for the view, used only if defStyleAttr is 0 or can not be found in the theme.
     */
    public WeekdayHistoryLayout(final Context context, final AttributeSet attrs,
            final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // Horizontal, so the seven days sit in one row.
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        // This runs only when the layout is inflated from XML. A layout created in code never gets
        // day views, and setWeekdayStatus would then fail.
        super.onFinishInflate();
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so each call returns the day view itself rather than this layout.
        // The views are added by hand below.
        mMonday = inflater.inflate(R.layout.weekday_item, this, false);
        mTuesday = inflater.inflate(R.layout.weekday_item, this, false);
        mWednesday = inflater.inflate(R.layout.weekday_item, this, false);
        mThursday = inflater.inflate(R.layout.weekday_item, this, false);
        mFriday = inflater.inflate(R.layout.weekday_item, this, false);
        mSaturday = inflater.inflate(R.layout.weekday_item, this, false);
        mSunday = inflater.inflate(R.layout.weekday_item, this, false);
        // Added after any children from XML, in child order from Monday to Sunday.
        addView(mMonday);
        addView(mTuesday);
        addView(mWednesday);
        addView(mThursday);
        addView(mFriday);
        addView(mSaturday);
        addView(mSunday);

        ((TextView) mMonday.findViewById(R.id.text)).setText(R.string.weekday_short_monday);
        ((TextView) mTuesday.findViewById(R.id.text)).setText(R.string.weekday_short_tuesday);
        ((TextView) mWednesday.findViewById(R.id.text)).setText(R.string.weekday_short_wednesday);
        ((TextView) mThursday.findViewById(R.id.text)).setText(R.string.weekday_short_thursday);
        ((TextView) mFriday.findViewById(R.id.text)).setText(R.string.weekday_short_friday);
        ((TextView) mSaturday.findViewById(R.id.text)).setText(R.string.weekday_short_saturday);
        ((TextView) mSunday.findViewById(R.id.text)).setText(R.string.weekday_short_sunday);
    }

    /**
     * Sets the status of a particular weekday. The weekday will be
     * represented by a particular circle graphic according to the status.
     *
     * @param day The weekday.
     * @param status The status of the weekday
     */
    public void setWeekdayStatus(final Weekday day, final WeekdayStatus status) {
        // A null day matches no branch and changes nothing.
        if (day == Weekday.MONDAY) {
            ((ImageView) mMonday.findViewById(R.id.image)).setImageResource(
                    getImageForStatus(status));
        } else if (day == Weekday.TUESDAY) {
            ((ImageView) mTuesday.findViewById(R.id.image)).setImageResource(
                    getImageForStatus(status));
        } else if (day == Weekday.WEDNESDAY) {
            ((ImageView) mWednesday.findViewById(R.id.image)).setImageResource(
                    getImageForStatus(status));
        } else if (day == Weekday.THURSDAY) {
            ((ImageView) mThursday.findViewById(R.id.image)).setImageResource(
                    getImageForStatus(status));
        } else if (day == Weekday.FRIDAY) {
            ((ImageView) mFriday.findViewById(R.id.image)).setImageResource(
                    getImageForStatus(status));
        } else if (day == Weekday.SATURDAY) {
            ((ImageView) mSaturday.findViewById(R.id.image)).setImageResource(
                    getImageForStatus(status));
        } else if (day == Weekday.SUNDAY) {
            ((ImageView) mSunday.findViewById(R.id.image)).setImageResource(
                    getImageForStatus(status));
        }
    }

    private int getImageForStatus(final WeekdayStatus status) {
        // COMPLETE shows a checkmark, while INCOMPLETE and REMAINING share the incomplete image.
        int imageRes = R.drawable.ic_incomplete;
        if (status == WeekdayStatus.COMPLETE) {
            imageRes = R.drawable.ic_checkmarkcircle;
        } else if (status == WeekdayStatus.INCOMPLETE || status == WeekdayStatus.REMAINING) {
            imageRes = R.drawable.ic_incomplete;
        } else {
            imageRes = -1;
        }

        return imageRes;
    }
}
