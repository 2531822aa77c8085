/*
 * Shows the workout start screen, or an update screen while the next workout is fetched, and lets
 * the user start it. On view creation a finished workout passed through intent parameters has its
 * times recorded, its score added to the Parse user, and a result dialog shown, whose result
 * triggers a fetch; otherwise a cached workout item is shown or a fetch begins. The fetch runs on
 * an AsyncTask that uploads locally pinned workouts and their route files, downloads an image,
 * then asks a cloud function for the next workout, posting progress text beneath a looping
 * three-image animation. When the animation winds down, the flipper shows the start view or a
 * retry button. Settings changes animate the background and tints, and the start button pulses
 * until Go is pressed or the view is destroyed.
 */
package com.velnenor.ippo.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velnenor.ippo.R;
import com.velnenor.ippo.util.FormatUtils;
import com.velnenor.ippo.workout.model.GenderType;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.model.WorkoutItem;
import com.velnenor.ippo.workout.util.AnalyticsWrapper;
import com.velnenor.ippo.workout.util.Animations;
import com.velnenor.ippo.workout.util.FileUtils;
import com.velnenor.ippo.workout.util.FitnessLog;
import com.velnenor.ippo.workout.util.IntentParameterStorage;
import com.velnenor.ippo.workout.util.NetworkStatus;
import com.velnenor.ippo.workout.util.Settings;
import com.velnenor.ippo.workout.util.UserProfile;
import com.velnenor.ippo.workout.util.WorkoutSettingsCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartFragment extends Fragment implements Settings.Listener {

    /**
     * Child indices of mViewFlipper: START_VIEW holds the workout to start, UPDATE_VIEW the
     * analyzing animation; startUpdateNextWorkout and handleUpdateResult switch between them.
     */
    private static final int START_VIEW = 0;
    private static final int UPDATE_VIEW = 1;

    /**
     * Pulse timing in milliseconds: a pulse grows for PULSE_TIME_IN (1200) and shrinks for
     * PULSE_TIME_OUT (1000), so one set lasts 2200 ms; the next starts PULSE_FREQ (200) later, a
     * 2400 ms period.
     */
    private static final long PULSE_FREQ = 200;
    private static final long PULSE_TIME_IN = 1200;
    private static final long PULSE_TIME_OUT = 1000;
    /**
     * The start button grows to 105% of its size at the peak of each pulse.
     */
    private static final float PULSE_SCALE = 1.05f;
    private static final int LEVEL_UP_REQUEST_CODE = 4242;
    /**
     * The result dialog targets this fragment with this code, and onActivityResult starts a fetch
     * when it arrives.
     */
    private static final int RESULT_REQUEST_CODE = 4343;

    /**
     * While true, neither the pulse end listener nor mRunnable schedules another pulse; Go and
     * onDestroyView set it, initStartView clears it.
     */
    private boolean mGoButtonPressed = false;

    /**
     * Each call to startUpdateNextWorkout replaces this with a new task.
     */
    private AsyncTask<Void, AnalyzeProgress, WorkoutItem> mUpdateWorkoutAsyncTask;

    /**
     * Set by updateWorkout; createWorkout reads its duration, intervals and json, so Go and info
     * need an item to have been shown.
     */
    private WorkoutItem mCurrentWorkoutItem;

    // UI references.
    private ViewFlipper mViewFlipper;

    private TextView mWorkoutScore;

    private TextView mWorkoutMessage;

    private TextView mLevels;

    private View mStartButton;

    private View mGoButton;

    private View mGoRipple;

    private ImageView mWorkoutAvatar;

    private ImageView mLevelTitle;

    /**
     * Last applied accent colour; onSettingsChanged fades from it to the new setting.
     */
    private int mCurrentAccentColor;

    /**
     * Last applied secondary colour, used as the start point of its fade.
     */
    private int mCurrentSecondaryColor;

    /**
     * The pulse set now running, or null once stopPulseAnimation has run.
     */
    private AnimatorSet mPulseAnimation;

    /**
     * One evaluator instance is shared by every scale-out animator of the pulse.
     */
    private static final BounceEvaluator sBounceEvaluator = new BounceEvaluator();

    /**
     * Built anew by each startUpdateAnimation; stopUpdateAnimation reads its child animators.
     */
    private AnimatorSet mAnimations;

    private View mAnimationContainer;

    private TextView mAnimationText;

    /**
     * The three images of the analyzing animation, started 0, 500 and 1000 ms apart.
     */
    private ImageView mImage1;

    private ImageView mImage2;

    private ImageView mImage3;

    /**
     * The finished workout handed over through intent parameters, or null when none was passed.
     */
    private Workout mWorkout;

    public static Fragment newInstance() {
        return new StartFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.start_fragment, container, false);

        // Colours are read before initStartView because it tints the Go button and ripple with
        // them.
        mCurrentAccentColor = AccentColorSettingsHelper.getAccentColor(getActivity());
        mCurrentSecondaryColor = AccentColorSettingsHelper.getSecondaryColor(getActivity());

        initStartView(view);
        initAnalyzingView(view);

        View progressButton = view.findViewById(R.id.progress_button);

        progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipToProgress();
            }
        });

        mViewFlipper = (ViewFlipper) view.findViewById(R.id.current_activity_flipper);
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.first_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.first_out));

        // The intent extra is only a key; IntentParameterStorage holds the object map, and the
        // finished workout sits under INTENT_PARAMETERS_WORKOUT.
        mWorkout = (Workout) IntentParameterStorage.getParameters(getActivity().getIntent().getStringExtra(
                StartActivity.EXTRA_INTENT_PARAMETERS)).get(StartActivity.INTENT_PARAMETERS_WORKOUT);

        WorkoutItem item = WorkoutSettingsCache.getStoredWorkoutItem(getActivity());

        // The savedInstanceState check keeps a recreated view from adding the score again and
        // reopening the dialog; on recreation the cached item is shown or a fetch starts.
        if (mWorkout != null && savedInstanceState == null) {

            // The stored item is dropped before the dialog; the replacement is fetched once
            // onActivityResult receives RESULT_REQUEST_CODE.
            WorkoutSettingsCache.invalidateWorkout(getActivity());
            WorkoutSettingsCache.putLastWorkoutTimeSpentRunning(getActivity(), mWorkout.getTimeSpentRunning());
            WorkoutSettingsCache.putLastWorkoutTotalTime(getActivity(), mWorkout.getElapsedTime());
            updateUserScore();

            ResultDialogFragment dialog = ResultDialogFragment.newInstance(mWorkout.getCalories(),
                    mWorkout.getTimeSpentRunning(), mWorkout.getElapsedTime());
            dialog.setTargetFragment(this, RESULT_REQUEST_CODE);
            dialog.show(getFragmentManager(), ResultDialogFragment.class.getSimpleName());

        } else if (item != null) {
            showStartView(item);
        } else {
            startUpdateNextWorkout();
        }

        updateBackgroundColor(view, mCurrentAccentColor);

        // Paired with the unregister in onDestroyView, so settings callbacks arrive only while
        // this view exists.
        Settings.getInstance().registerListener(getActivity(), this);

        return view;
    }

    /**
     * ProgressFragment is added over R.id.content rather than replacing this fragment, and is on
     * the back stack so Back removes it; enter, exit and pop all fade.
     */
    private void flipToProgress() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                android.R.animator.fade_in, android.R.animator.fade_out);
        Fragment f = ProgressFragment.newInstance();
        ft.add(R.id.content, f, "progress_fragment");
        ft.addToBackStack("progress_fragment");
        ft.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The flag keeps the ending pulse from scheduling the next one.
        mGoButtonPressed = true;
        stopPulseAnimation();
        // Undoes the registration made in onCreateView.
        Settings.getInstance().unregisterListener(getActivity(), this);
    }

    /**
     * Only four keys are handled and the rest are ignored: accent fades the background and
     * avatar/ripple tint, secondary fades the Go button, gender swaps the avatar, and user_level
     * refreshes the level text and title.
     */
    @Override
    public void onSettingsChanged(String key) {
        // Colour changes fade over 2000 ms from the current colour to the new one, which becomes
        // current.
        if ("accent_color".equals(key)) {
            int colorFrom = mCurrentAccentColor;
            int colorTo = AccentColorSettingsHelper.getAccentColor(getActivity());
            // The field takes the target before the fade runs, so a second change mid-fade starts
            // from this target rather than the colour on screen.
            mCurrentAccentColor = colorTo;

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(2000);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int color = (Integer) animator.getAnimatedValue();

                    // getView can be null if the view is gone mid-fade; updateBackgroundColor
                    // skips a null root.
                    updateBackgroundColor(getView(), color);

                    updateViewWithPrimaryColor(color);
                }
            });
            colorAnimation.start();
        } else if ("sec_color".equals(key)) {
            int colorFrom = mCurrentSecondaryColor;
            int colorTo = AccentColorSettingsHelper.getSecondaryColor(getActivity());
            mCurrentSecondaryColor = colorTo;

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(2000);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int color = (Integer) animator.getAnimatedValue();

                    updateViewWithSecondaryColor(color);
                }
            });
            colorAnimation.start();
        } else if ("gender".equals(key)) {
            GenderType type = UserProfile.getGender(getActivity());

            mWorkoutAvatar.setImageResource(getWorkoutResource(type));
            // setImageResource installs a fresh drawable, so the accent tint is applied to it
            // again.
            updateViewWithPrimaryColor(mCurrentAccentColor);

        } else if ("user_level".equals(key)) {
            updateLevel(WorkoutSettingsCache.getCurrentLevel(getActivity()));
        }
    }

    /**
     * Null root is ignored, which lets animation callbacks run after the view is destroyed.
     */
    void updateBackgroundColor(View root, int color) {
        if (root != null) {
            root.setBackgroundColor(color);
        }
    }

    /**
     * Expects the avatar drawable to be a LayerDrawable with at least two layers; only layer 1 is
     * tinted. MULTIPLY leaves black black and turns white into exactly the given colour.
     */
    void updateViewWithPrimaryColor(int color) {

        ((LayerDrawable) mWorkoutAvatar.getDrawable()).getDrawable(1)
                .setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        ((ImageView) mGoRipple).getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Only the Go button takes the secondary colour.
     */
    void updateViewWithSecondaryColor(int color) {

        ((ImageView) mGoButton).getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Builds the Workout handed to the next screen from mCurrentWorkoutItem; duration is a string
     * of milliseconds, so "1800000" gives 30 minutes expected running, and a non-numeric string
     * throws NumberFormatException.
     */
    private Workout createWorkout() {
        Workout workout = new Workout();
        workout.setUser(ParseUser.getCurrentUser());
        workout.setExpectedMillisecondsRunning(Long.parseLong(mCurrentWorkoutItem.duration));
        workout.setIntervals(mCurrentWorkoutItem.standardIntervals);
        workout.setNextWorkoutData(mCurrentWorkoutItem.json);

        return workout;
    }

    /**
     * The Workout travels through IntentParameterStorage, with only its id in the intent, and this
     * activity finishes so the workout screen replaces it.
     */
    private void startWorkout() {
        Intent intent = new Intent(getActivity(), WorkoutActivity.class);
        Map<String, Object> intentParameters = new HashMap<>();
        intentParameters.put(WorkoutActivity.INTENT_PARAMETERS_WORKOUT, createWorkout());
        String parameterId = IntentParameterStorage.storeParameters(intentParameters);
        intent.putExtra(WorkoutActivity.EXTRA_INTENT_PARAMETERS, parameterId);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Same handoff as startWorkout, but to the overview screen.
     */
    private void startWorkoutOverview() {
        Intent intent = new Intent(getActivity(), WorkoutOverviewActivity.class);
        Map<String, Object> intentParameters = new HashMap<>();
        intentParameters.put(WorkoutOverviewActivity.INTENT_PARAMETERS_WORKOUT, createWorkout());
        String parameterId = IntentParameterStorage.storeParameters(intentParameters);
        intent.putExtra(WorkoutOverviewActivity.EXTRA_INTENT_PARAMETERS, parameterId);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * increment adds to the stored "score" rather than overwriting it, so a score of 120 with
     * bonus 30 adds 150; saveEventually sends it when a connection allows. Nothing happens without
     * a workout or signed-in user.
     */
    private void updateUserScore() {
        if (mWorkout != null && ParseUser.getCurrentUser() != null) {
            long totalScore = mWorkout.getScore() + mWorkout.getBonusScore();
            ParseUser.getCurrentUser().increment("score", totalScore);
            ParseUser.getCurrentUser().saveEventually();
        }
    }

    private void updateLevel(int level) {
        // level_format receives the number, and the title image comes from getTitleResource.
        mLevels.setText(getString(R.string.level_format, level));
        mLevelTitle.setImageResource(getTitleResource(level));
    }

    /**
     * Levels 1 to 11 each have a title image; any other value, including 0, negatives and 12 or
     * more, falls back to level_title1.
     */
    private int getTitleResource(int level) {
        int res;
        switch (level) {
            case 1: res = R.drawable.level_title1; break;
            case 2: res = R.drawable.level_title2; break;
            case 3: res = R.drawable.level_title3; break;
            case 4: res = R.drawable.level_title4; break;
            case 5: res = R.drawable.level_title5; break;
            case 6: res = R.drawable.level_title6; break;
            case 7: res = R.drawable.level_title7; break;
            case 8: res = R.drawable.level_title8; break;
            case 9: res = R.drawable.level_title9; break;
            case 10: res = R.drawable.level_title10; break;
            case 11: res = R.drawable.level_title11; break;
            default: res = R.drawable.level_title1;
        }

        return res;
    }

    /**
     * Binds the start view, wires the Go, info and drawer buttons, tints the Go button and ripple
     * from the colours read in onCreateView, then starts pulsing the start button.
     */
    private void initStartView(View root) {
        mWorkoutScore = (TextView) root.findViewById(R.id.workout_score);
        mWorkoutMessage = (TextView) root.findViewById(R.id.workout_type_text);
        mWorkoutAvatar = (ImageView) root.findViewById(R.id.workout_avatar);
        mLevels = (TextView) root.findViewById(R.id.level_text);
        mStartButton = root.findViewById(R.id.start_button);
        mGoButton = root.findViewById(R.id.go_button);
        mGoRipple = root.findViewById(R.id.go_ripple_mask);
        mLevelTitle = (ImageView) root.findViewById(R.id.level_title);

        mGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before startWorkout so a pulse ending while the activity
                // finishes does not schedule another.
                mGoButtonPressed = true;
                startWorkout();
            }
        });

        View infoButton = root.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWorkoutOverview();
                AnalyticsWrapper.sendWorkoutViewOnShowTips();
            }
        });

        View drawerButton = root.findViewById(R.id.drawer_btn);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StartActivity) getActivity()).openDrawer();
            }
        });

        ((ImageView) mGoButton).getDrawable().setColorFilter(mCurrentSecondaryColor, PorterDuff.Mode.MULTIPLY);
        ((ImageView) mGoRipple).getDrawable().setColorFilter(mCurrentAccentColor, PorterDuff.Mode.MULTIPLY);

        // The retained fragment pulses again in a view created anew.
        mGoButtonPressed = false;
        startPulseAnimation(mStartButton);
    }

    private void showStartView(WorkoutItem item) {
        // A cached item is shown with pending false, so a higher level on it raises the level-up
        // screen at once.
        updateWorkout(item, false);
        mViewFlipper.setDisplayedChild(START_VIEW);

        AnalyticsWrapper.sendStartViewOnStart();
    }

    /**
     * Fills the start view from item. pending true means checkLevelUpdate has just deferred a
     * level-up, so level handling is skipped this time; the level text then shows the stored
     * level.
     */
    private void updateWorkout(WorkoutItem item, boolean pending) {
        mCurrentWorkoutItem = item;

        mStartButton.setVisibility(View.VISIBLE);

        Activity activity = getActivity();

        // Zero previous workouts shows the first-run texts; otherwise the duration string is
        // parsed as milliseconds and formatted into duration_format.
        if (item.preiousWorkouts == 0) {
            mWorkoutScore.setText(R.string.activity_type_first_run_title);
            mWorkoutMessage.setText(R.string.activity_type_first_run_message);
        } else {
            mWorkoutScore.setText(getString(R.string.duration_format, FormatUtils.timeToMSS(
                    Long.parseLong(item.duration))));
            mWorkoutMessage.setText(R.string.activity_type_running_message);
        }

        GenderType type = UserProfile.getGender(getActivity());

        mWorkoutAvatar.setImageResource(getWorkoutResource(type));
        // The accent is read from settings here, not from mCurrentAccentColor.
        int color = AccentColorSettingsHelper.getAccentColor(getActivity());
        updateViewWithPrimaryColor(color);

        if (!pending) {
            // A level above the stored one adds NewLevelUpFragment, unless one with its tag
            // already exists, so repeated fetches or recreation never stack a second; the stored
            // level and colours are not written on this path.
            if (item.level > WorkoutSettingsCache.getCurrentLevel(activity)) {
                Fragment levelUpFragment = null;
                if (getFragmentManager().findFragmentByTag(NewLevelUpFragment.TAG)
                        == null) {
                    int curColor = AccentColorSettingsHelper.getAccentColor(getActivity());
                    levelUpFragment = NewLevelUpFragment.newInstance(item.level, curColor,
                            item.levelColor, item.secLevelColor);
                }

                if (levelUpFragment != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // No enter animation; the level-up screen only fades out when popped.
                    ft.setCustomAnimations(0, 0, 0, R.anim.fade_out);
                    ft.add(R.id.content, levelUpFragment, NewLevelUpFragment.TAG);
                    ft.addToBackStack(NewLevelUpFragment.TAG);
                    ft.commit();
                }
            } else {
                // Same or lower level: the item's level and both colours are stored as current.
                setLevelParams(item.level, item.levelColor, item.secLevelColor);
            }
        }

        // Shows the stored level: item.level after setLevelParams, but the old one when a level-up
        // is shown or pending; stored 3 and item 4 adds the level-up screen while the text still
        // reads level 3.
        updateLevel(WorkoutSettingsCache.getCurrentLevel(activity));

    }

    private void setLevelParams(int level, int color, int secColor) {
        WorkoutSettingsCache.putCurrentLevel(getActivity(), level);
        AccentColorSettingsHelper.setSecondaryColor(getActivity(), secColor);
        AccentColorSettingsHelper.setAccentColor(getActivity(), color);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result dialog's code triggers a fetch; resultCode and data are not examined.
        if (requestCode == RESULT_REQUEST_CODE) {
            startUpdateNextWorkout();
        }
    }

    private int getWorkoutResource(GenderType gender) {
        // Any value other than FEMALE, null included, selects start_guy.
        return (gender == GenderType.FEMALE) ? R.drawable.start_woman : R.drawable.start_guy;
    }

    /**
     * Shows the update view, starts the looping animation, then fetches on THREAD_POOL_EXECUTOR so
     * the task runs in parallel with other AsyncTasks instead of on the serial default.
     */
    private void startUpdateNextWorkout() {

        if (mViewFlipper.getDisplayedChild() != UPDATE_VIEW) {
            mViewFlipper.setDisplayedChild(UPDATE_VIEW);
        }

        startUpdateAnimation();

        mUpdateWorkoutAsyncTask = new AsyncTask<Void, AnalyzeProgress, WorkoutItem>() {
            @Override
            protected WorkoutItem doInBackground(Void... params) {
                // item stays null when the activity is gone or finishing, the network is down, the
                // upload fails, or no next workout comes back; each of these ends in the retry UI.
                WorkoutItem item = null;
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // The network check is made once; without network the task returns null at
                    // once.
                    publishProgress(AnalyzeProgress.WAITING_FOR_NETWORK);

                    if (NetworkStatus.networkAvailable(activity)) {
                        // Looked up before saving, since a saved workout gains an objectId and the
                        // query would no longer find it; its times become the last workout's.
                        Workout firstWorkout = getLatestPinnedWorkout();
                        if (firstWorkout != null) {
                            publishProgress(AnalyzeProgress.UPLOADING);
                        }

                        // Only after a successful upload is the next workout requested; a failure
                        // returns null.
                        if (saveAllPinnedWorkouts()) {
                            SystemClock.sleep(500);
                            if (firstWorkout != null) {
                                WorkoutSettingsCache.putLastWorkoutTimeSpentRunning(activity,
                                        firstWorkout.getTimeSpentRunning());
                                WorkoutSettingsCache.putLastWorkoutTotalTime(activity,
                                        firstWorkout.getElapsedTime());


                                publishProgress(AnalyzeProgress.ANALYZING);
                            }

                            // With no image URL the task waits 1000 ms instead of downloading; the
                            // file is overwritten in the app's files directory.
                            String fromUrl = getGiphyImageUrl();
                            if (fromUrl != null) {
                                File toFile = new File(activity.getFilesDir(), "giphy.gif");
                                downloadGiphyImage(fromUrl, toFile);
                            } else {
                                SystemClock.sleep(1000);
                            }


                            // The elapsed fetch time is padded to 1500 ms: a 400 ms fetch sleeps
                            // 1100 ms, while a 2000 ms fetch gives max(0, -500) = 0.
                            long start = System.currentTimeMillis();
                            publishProgress(AnalyzeProgress.RETRIEVING);
                            item = getNextChallenge(activity);

                            // We don't want to show the analyzer interface for too brief moments
                            SystemClock.sleep(Math.max(0, 1500 - (System.currentTimeMillis() - start)));
                        }
                    }
                }

                return item;
            }

            @Override
            protected void onPostExecute(WorkoutItem result) {
                // Runs on the main thread; nothing is touched when the activity is gone or
                // finishing.
                Activity activity = getActivity();

                if (activity != null && !activity.isFinishing()) {
                    if (result != null) {
                        // pending must be known before updateWorkout decides whether to show a
                        // level-up.
                        boolean pending = checkLevelUpdate(activity, result);

                        updateWorkout(result, pending);
                    }

                    // handleUpdateResult runs once the animation has wound down, with success
                    // meaning an item arrived.
                    stopUpdateAnimation(result != null);
                }
            }

            // The "pending_level_update" flag defers a level-up by one fetch: stored 2, fetched 3
            // sets the flag and returns true; the next fetch finds the flag, clears it, returns
            // false, and updateWorkout then shows the level-up. A set flag is cleared even if the
            // new level is not higher.
            private boolean checkLevelUpdate(Context context, WorkoutItem result) {
                boolean pending = false;

                if (Settings.getInstance().getBool(context, "pending_level_update", false)) {
                    Settings.getInstance().setBool(getActivity(), "pending_level_update", false);
                } else if (result.level > WorkoutSettingsCache.getCurrentLevel(context)) {
                    Settings.getInstance().setBool(context, "pending_level_update", true);
                    pending = true;
                }

                return pending;
            }

            // Runs on the main thread; only the first value is read, and each stage maps to one
            // text on mAnimationText.
            @Override
            protected void onProgressUpdate(AnalyzeProgress... values) {
                if (values != null && values.length > 0) {
                    switch (values[0]) {
                        case WAITING_FOR_NETWORK:
                            mAnimationText.setText(R.string.waiting_for_network);
                            break;
                        case UPLOADING:
                            mAnimationText.setText(R.string.uploading_workous);
                            break;
                        case ANALYZING:
                            mAnimationText.setText(R.string.analyzing);
                            break;
                        case RETRIEVING:
                            mAnimationText.setText(R.string.downloading_challenge);
                            break;
                    }
                }
            }
        };

        mUpdateWorkoutAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the user's most recent workout by stopTime that is still only pinned locally, as
     * saveAllPinnedWorkouts finds them. It returns null when there is none or the query throws.
     */
    private Workout getLatestPinnedWorkout() {
        Workout workout = null;

        try {
            // Restricted to the current user, and its Workout class subtype gives a typed result.
            workout = ParseQuery.getQuery(Workout.class)
                    .fromLocalDatastore().whereDoesNotExist("objectId")
                    .whereEqualTo("user", ParseUser.getCurrentUser())
                    .orderByDescending("stopTime").getFirst();
        } catch (ParseException e) {
        }

        return workout;
    }

    /**
     * Calls the cloud function with no arguments; a non-String reply or a ParseException gives
     * null, which makes the task sleep instead of downloading.
     */
    private String getGiphyImageUrl() {
        String url = null;
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            Object response = ParseCloud.callFunction("getResultImage", data);

            if (response instanceof String) {
                url = (String) response;
            }
        } catch (ParseException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness", "Could not get result image url ", e);
        }

        return url;
    }

    /**
     * Each download overwrites giphy.gif in the files directory. An IOException is logged and the
     * copy is abandoned; both streams are closed either way.
     */
    private void downloadGiphyImage(String fromUrl, File outFile) {
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(fromUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(outFile);

            // Copies in 1024-byte chunks, writing only count bytes each time since the last read
            // is usually short: 2500 bytes arrive as 1024, 1024 and 452.
            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
        } catch (IOException ioe) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness", "Failed to download image", ioe);
        } finally {
            FileUtils.closeQuietly(output);
            FileUtils.closeQuietly(input);
        }
    }

    /**
     * Route files are uploaded before saveAll so the saved objects carry route_uri where the
     * upload worked. Success means find and saveAll both returned without ParseException; an empty
     * result still counts when saveAll does not throw.
     */
    private boolean saveAllPinnedWorkouts() {
        boolean success = false;

        // Unlike getLatestPinnedWorkout, no user filter is applied, so every locally pinned
        // Workout without an objectId is uploaded.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Workout");
        query.fromLocalDatastore();
        query.whereDoesNotExist("objectId");

        try {
            List<ParseObject> result = query.find();
            for (ParseObject obj : result) {
                uploadLocalFile(obj);
            }
            ParseObject.saveAll(result);

            success = true;
        } catch (ParseException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness", "Could not upload workouts: ", e);
        }

        return success;
    }

    /**
     * localRoute is replaced by route_uri, and the file deleted, only when the cloud call returns
     * a String. Otherwise the object keeps localRoute and its file, and is saved that way.
     */
    public void uploadLocalFile(ParseObject obj) {
        String localFilename = obj.getString("localRoute");
        // TextUtils.isEmpty treats a missing field (null) and an empty string alike, so such
        // objects are left untouched.
        if (!TextUtils.isEmpty(localFilename)) {
            File localFile = new File(localFilename);
            if (!FileUtils.fileExist(Uri.fromFile(localFile))) {
                FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness",
                        "Local route file does not exist: " + localFilename);
            } else {
                try {
                    HashMap<String, Object> args = new HashMap<>();
                    // The whole route file is read into memory and sent as the "route" argument.
                    args.put("route", FileUtils.readFile(new File(localFilename)));
                    Object response = ParseCloud.callFunction("saveFileEncrypted", args);
                    if (response instanceof String) {
                        obj.put("route_uri", response);
                        obj.remove("localRoute");
                        localFile.delete();
                    }
                } catch (ParseException | RuntimeException pe) {
                    FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness",
                            "Could not upload route", pe);
                }
            }
        }
    }

    /**
     * Asks the cloud function for the next workout. Only a String reply that
     * WorkoutItem.fromString parses is stored raw in WorkoutSettingsCache, which onCreateView
     * reads back through getStoredWorkoutItem; anything else returns null.
     */
    private WorkoutItem getNextChallenge(Context context) {
        WorkoutItem item = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            Object response = ParseCloud.callFunction("getNextWorkout", params);

            if (response instanceof String) {
                item = WorkoutItem.fromString((String) response);
                if (item != null) {
                    WorkoutSettingsCache.putWorkout(context, (String) response);
                }
            }
        } catch (ParseException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness", "Could not get next challenge: ", e);
        }

        return item;
    }

    private void initAnalyzingView(View view) {
        mAnimationContainer = view.findViewById(R.id.animation);
        mAnimationText = (TextView) view.findViewById(R.id.animation_text);

        setupAnimation(view);
    }

    /**
     * Each call builds a new set of nine animators, three per image, with the same keyframes
     * offset by 500 ms so the images light up in turn.
     */
    private void startUpdateAnimation() {
        mAnimationContainer.setVisibility(View.VISIBLE);
        mAnimationText.setVisibility(View.VISIBLE);

        ArrayList<Animator> animationList = new ArrayList<Animator>();

        addAnimations(animationList, mImage1, 0);
        addAnimations(animationList, mImage2, 500);
        addAnimations(animationList, mImage3, 1000);

        mAnimations = new AnimatorSet();
        mAnimations.playTogether(animationList);
        mAnimations.start();
    }

    /**
     * Setting repeat count 0 lets each animator finish its current cycle. The set then ends on its
     * own, and handleUpdateResult runs only after that; a set that has already ended calls no
     * listener, so the result is handled at once. This requires startUpdateAnimation to have
     * created mAnimations.
     */
    private void stopUpdateAnimation(final boolean success) {
        // The children are the ObjectAnimators added by addAnimations, so the cast holds.
        ArrayList<Animator> list = mAnimations.getChildAnimations();

        for (Animator animator : list) {
            ((ObjectAnimator) animator).setRepeatCount(0);
        }

        if (!mAnimations.isRunning()) {
            handleUpdateResult(success);
            return;
        }
        mAnimations.addListener(new Animations.BaseAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                handleUpdateResult(success);
            }
        });
    }

    /**
     * On success the start view, already filled by updateWorkout, is flipped in. On failure a
     * toast and retry button appear; a retry hides the button, clears the text and runs the whole
     * fetch again, and each failure installs a fresh click listener.
     */
    private void handleUpdateResult(boolean success) {

        if (success) {
            mAnimationText.setVisibility(View.GONE);
            mViewFlipper.setDisplayedChild(START_VIEW);
        } else {
            Toast.makeText(getActivity(), R.string.update_error, Toast.LENGTH_LONG).show();
            final View retryBtn = getView().findViewById(R.id.retry);
            retryBtn.setVisibility(View.VISIBLE);
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryBtn.setVisibility(View.GONE);
                    mAnimationText.setText("");
                    startUpdateNextWorkout();
                }
            });

            mAnimationText.setText(R.string.tap_to_retry);
        }
    }

    private void setupAnimation(View view) {
        mImage1 = (ImageView) view.findViewById(R.id.i1);
        mImage2 = (ImageView) view.findViewById(R.id.i2);
        mImage3 = (ImageView) view.findViewById(R.id.i3);
    }

    /**
     * Published by doInBackground in this order; UPLOADING and ANALYZING appear only when a pinned
     * workout exists.
     */
    private enum AnalyzeProgress { WAITING_FOR_NETWORK, UPLOADING, ANALYZING, RETRIEVING }

    /**
     * Over each 1500 ms cycle scale runs .75, .95 at 600 ms, 1.0 at 1050 ms, .95 at 1350 ms, back
     * to .75, while alpha goes 0, .8 at 450 ms, 1 at 750 ms, .8 at 1050 ms, 0. Ending on the
     * starting values lets cycles repeat without a jump; startDelay applies only before the first
     * cycle.
     */
    private void addAnimations(ArrayList<Animator> animationList, View target, long startDelay) {
        Keyframe kf0 = Keyframe.ofFloat(0f, .75f);
        Keyframe kf1 = Keyframe.ofFloat(.4f, .95f);
        Keyframe kf2 = Keyframe.ofFloat(.7f, 1f);
        Keyframe kf3 = Keyframe.ofFloat(.9f, .95f);
        Keyframe kf4 = Keyframe.ofFloat(1f, .75f);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2, kf3, kf4);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2, kf3, kf4);
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0, 0),
                Keyframe.ofFloat(.3f, .8f),
                Keyframe.ofFloat(.5f, 1f),
                Keyframe.ofFloat(.7f, .8f),
                Keyframe.ofFloat(1f, 0));

        ObjectAnimator xScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleX);
        ObjectAnimator yScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleY);
        ObjectAnimator alpha = ObjectAnimator.ofPropertyValuesHolder(target, pvhAlpha);
        xScale.setDuration(1500);
        yScale.setDuration(1500);
        alpha.setDuration(1500);
        // Only stopUpdateAnimation ends these animators.
        xScale.setRepeatCount(ValueAnimator.INFINITE);
        yScale.setRepeatCount(ValueAnimator.INFINITE);
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        xScale.setStartDelay(startDelay);
        yScale.setStartDelay(startDelay);
        alpha.setStartDelay(startDelay);

        animationList.add(xScale);
        animationList.add(yScale);
        animationList.add(alpha);
    }

    /**
     * Scale-out is delayed by PULSE_TIME_IN so it begins as scale-in finishes, although all four
     * play together. When the set ends, another pulse is posted through mHandler unless
     * mGoButtonPressed is set.
     */
    public void startPulseAnimation(View view) {
        ObjectAnimator xScaleIn = ObjectAnimator.ofFloat(view, "scaleX", 1f, PULSE_SCALE);
        ObjectAnimator yScaleIn = ObjectAnimator.ofFloat(view, "scaleY", 1f, PULSE_SCALE);
        ObjectAnimator xScaleOut = ObjectAnimator.ofFloat(view, "scaleX", PULSE_SCALE, 1f);
        ObjectAnimator yScaleOut = ObjectAnimator.ofFloat(view, "scaleY", PULSE_SCALE, 1f);
        xScaleIn.setDuration(PULSE_TIME_IN);
        yScaleIn.setDuration(PULSE_TIME_IN);
        xScaleOut.setDuration(PULSE_TIME_OUT);
        yScaleOut.setDuration(PULSE_TIME_OUT);
        xScaleOut.setEvaluator(sBounceEvaluator);
        yScaleOut.setEvaluator(sBounceEvaluator);

        xScaleOut.setStartDelay(PULSE_TIME_IN);
        yScaleOut.setStartDelay(PULSE_TIME_IN);

        // Clears a queued restart and ends any previous set before this one replaces it in
        // mPulseAnimation.
        stopPulseAnimation();

        mPulseAnimation = new AnimatorSet();

        mPulseAnimation.play(xScaleIn).with(yScaleIn).with(xScaleOut).with(yScaleOut);

        mPulseAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mGoButtonPressed) {
                    startPulseAnimationDelayed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mPulseAnimation.start();
    }

    /**
     * new Handler() binds to the Looper of the thread constructing the fragment; mRunnable runs
     * there.
     */
    private final Handler mHandler = new Handler();

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecked at run time because the Go click sets the flag without removing a restart
            // already queued.
            if (!mGoButtonPressed) {
                startPulseAnimation(mStartButton);
            }
        }
    };

    private void startPulseAnimationDelayed() {
        // Removing first keeps at most one restart queued.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, PULSE_FREQ);
    }

    /**
     * Drops the queued restart, then ends and forgets the running set so the next start builds a
     * fresh one.
     */
    private void stopPulseAnimation() {
        mHandler.removeCallbacks(mRunnable);

        if (mPulseAnimation != null) {
            mPulseAnimation.end();
            mPulseAnimation = null;
        }
    }
}
