/*
 * Hosts the workout overview screen and returns to the start screen on back. onCreate drops the
 * title bar, inflates the layout and attaches one retained overview fragment under a fixed tag,
 * reusing the fragment the manager still holds after recreation. Callers pass the workout as a
 * storage id in an intent extra, which the fragment looks up.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.FitnessLog;

/**
 * Shows an overview of the workout before the actual run begins.
 */
public class WorkoutOverviewActivity extends Activity {

    /**
     * Used to send parameters as Intent extras.
     */
    public static final String EXTRA_INTENT_PARAMETERS = "intentParameters";

    /**
     * WORKOUT PARAM: The workout to be used.
     */
    public static final String INTENT_PARAMETERS_WORKOUT = "workout";

    /**
     * Lets onCreate find an existing fragment after recreation so a second copy is not added.
     */
    private static final String ACTIVE_FRAGMENT_TAG = "workout_overview_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FitnessLog.log(
                FitnessLog.Level.DEBUG, "SonyFitness", "WorkoutOverviewActivity onCreate()");

        // Window features must be requested before setContentView adds content, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.workout_overview_main);

        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(ACTIVE_FRAGMENT_TAG);
        // Only on first creation: a retained fragment survives configuration changes and is
        // re-attached by the manager.
        if (fragment == null) {
            fragment = WorkoutOverviewFragment.newInstance();
            fragment.setRetainInstance(true);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, fragment, ACTIVE_FRAGMENT_TAG);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always leads to the start screen, whatever lies below this activity in the task.
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }
}
