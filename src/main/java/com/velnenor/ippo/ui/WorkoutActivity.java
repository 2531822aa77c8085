/*
 * Hosts an active workout. It keeps the screen on, drops the title bar, and adds the retained
 * WorkoutFragment once by tag. Back shows a toast instead of leaving. A flag that is true between
 * onResume and onPause is exposed through isFragmentTransactionsAllowed.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.FitnessLog;

/**
 * The main activity of an active workout. This creates the {@link WorkoutFragment}
 * that does the heavy lifting for the workout.
 */
public class WorkoutActivity extends Activity {
    private static final String ACTIVE_FRAGMENT_TAG = "workout_fragment";
    public static final String EXTRA_INTENT_PARAMETERS = "intentParameters";
    public static final String INTENT_PARAMETERS_WORKOUT = "workout";
    /**
     * True only between onResume and onPause, and false until the first onResume.
     */
    private boolean mIsFragmentTransactionsAllowed = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness",
                "WorkoutActivity onCreate()");
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.workout_main);
        // Keeps the display on for as long as this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FragmentManager fm = getFragmentManager();
        // On recreation the retained fragment is found by tag, so a second WorkoutFragment is
        // never added.
        Fragment fragment = fm.findFragmentByTag(ACTIVE_FRAGMENT_TAG);

        if (fragment == null) {
            fragment = WorkoutFragment.newInstance();
            fragment.setRetainInstance(true);
            FragmentTransaction t = fm.beginTransaction();
            t.add(R.id.content, fragment, ACTIVE_FRAGMENT_TAG);
            t.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back cannot end the workout. The toast points
        // the user to the pause control instead.
        Toast.makeText(this, R.string.toast_use_pause_to_end, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsFragmentTransactionsAllowed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsFragmentTransactionsAllowed = false;
    }

    /**
     * Lets callers check whether the activity is resumed before they commit a fragment
     * transaction.
     */
    public boolean isFragmentTransactionsAllowed() {
        return mIsFragmentTransactionsAllowed;
    }
}
