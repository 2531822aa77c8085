/*
 * Runs the on-screen view of an interval workout that is recorded by a bound background service.
 * onStart starts and binds WorkoutService; once connected, the fragment registers as a recorder
 * observer, starts the workout passed through intent parameters if none is running, and hands the
 * intervals to two interval layouts. Each recorder callback leads to updateUi, which restyles the
 * screen from the current interval: a bonus interval or no interval at all switches to the
 * inverted white-on-accent scheme. Pause dialog buttons call back into the service, and a finished
 * save pins the workout locally and opens StartActivity with it. A few display flags survive
 * recreation through the saved-state bundle.
 */
package com.velnenor.ippo.ui;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.velnenor.ippo.R;
import com.velnenor.ippo.ui.stylable.WorkoutTipsDialogFragment;
import com.velnenor.ippo.util.FormatUtils;
import com.velnenor.ippo.workout.model.ActivityType;
import com.velnenor.ippo.workout.model.GenderType;
import com.velnenor.ippo.workout.model.Task;
import com.velnenor.ippo.workout.model.Workout;
import com.velnenor.ippo.workout.service.WorkoutInterval;
import com.velnenor.ippo.workout.service.WorkoutRecorder;
import com.velnenor.ippo.workout.service.WorkoutService;
import com.velnenor.ippo.workout.util.AnalyticsWrapper;
import com.velnenor.ippo.workout.util.FitnessLog;
import com.velnenor.ippo.workout.util.IntentParameterStorage;
import com.velnenor.ippo.workout.util.Settings;
import com.velnenor.ippo.workout.util.UserProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts both as the recorder's observer, receiving workout state changes, and as the pause dialog's
 * action listener, passing the user's choices back to the same recorder.
 */
public class WorkoutFragment extends Fragment implements WorkoutRecorder.WorkoutRecorderObserver, PauseDialogFragment.OnActionListener {

    /**
     * Child indices of mCurrentActivityFlipper; their order must match the child order in the
     * layout.
     */
    private static final int ACTIVITY_WALKING = 0;

    private static final int ACTIVITY_RUNNING = 1;

    private static final int ACTIVITY_DONE = 2;

    /**
     * Child indices of mActivityContentFlipper: the normal activity content, or the banner shown
     * when the target time is reached.
     */
    private static final int CONTENT_ACTIVITY = 0;

    private static final int CONTENT_TARGET_REACHED = 1;

    /**
     * Child indices of mIntervalViewFlipper: the regular interval layout, the bonus interval
     * layout, or the finished state when there is no current interval.
     */
    private static final int INTERVAL_VIEW_TARGET = 0;

    private static final int INTERVAL_VIEW_BONUS = 1;

    private static final int INTERVAL_VIEW_DONE = 2;

    /**
     * Holds the return value of bindService, so onStop unbinds only when the bind succeeded.
     */
    private boolean mBoundToService;

    /**
     * Null until onServiceConnected runs, which is why the click handler and the recorder
     * callbacks check it before use.
     */
    private WorkoutRecorder mActivityService;

    /**
     * Parameters read in onCreate; the workout stored in them is only used once the service
     * connects.
     */
    private Map<String, Object> mIntentParameters;

    private View mBackground;

    private IntervalLayout mIntervalLayout;

    private BonusIntervalLayout mBonusIntervalLayout;

    private PauseButton mPauseButton;

    private TextView mTotalTime;

    /**
     * The stone text colour for regular intervals; bonus and finished states use white instead.
     */
    private int mTextColor;

    private int mAccentColor;

    private PauseDialogFragment mPauseDialog;

    private TextView mTotalTimeText;

    private ProgressFillView mCircleView;

    private ImageView mRunningBodyIcon;

    private ImageView mRunningClothesIcon;

    private TextView mCurrentActivityText;

    /**
     * Becomes true the first time a bonus interval is seen and is kept across recreation, so the
     * target-reached banner and its timer run only once per workout.
     */
    private boolean mTargetTimeReached;

    private ViewFlipper mActivityContentFlipper;

    private ViewFlipper mCurrentActivityFlipper;

    private ViewFlipper mIntervalViewFlipper;

    private View mTargetReachedView;

    private ObjectAnimator mRunningAnimator;

    private TextView mRunningTimeLeft;

    private ImageView mWalkingActivityBodyIcon;

    private ImageView mWalkingActivityClothesIcon;

    private ImageView mWalkingShadowIcon;

    private TextView mWalkingActivityText;

    private TextView mTargetTimeText;

    /**
     * Tracks whether the blink animator was started, so repeated updates don't restart it from the
     * first frame.
     */
    private boolean mAnimationRunning;

    /**
     * Created on the thread that builds the fragment, so posted callbacks run there and may touch
     * views.
     */
    private final Handler mHandler = new Handler();

    private SwtichViewCallback mSwitchViewCallback = new SwtichViewCallback();

    private ImageView mSuperAchieverIcon;

    /**
     * Set together with mTargetTimeReached and kept in the saved-state bundle.
     */
    private boolean mTargetCompleatedDisplayed;

    private boolean mHasDisplayedBasicTips;

    private boolean mHasDisplayedBonusTips;

    /**
     * Posted with a delay after the target-reached banner appears; it returns the content flipper
     * to the activity view and, when set up for the first bonus interval, offers the bonus tips
     * dialog.
     */
    private class SwtichViewCallback implements Runnable {

        private boolean mIsFirstBonus;

        public void setIsFirstBonus(boolean isFirstBonus) {
            mIsFirstBonus = isFirstBonus;
        }

        @Override
        public void run() {
            mActivityContentFlipper.setDisplayedChild(CONTENT_ACTIVITY);
            if (mIsFirstBonus) {
                showBonusTips();
            }
        }
    }

    /**
     * Takes no arguments, because the fragment reads its input from the host activity's intent in
     * onCreate.
     */
    public static Fragment newInstance() {
        return new WorkoutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (false), because the fragment manager adds it to the
        // container itself.
        View view = inflater.inflate(R.layout.workout_fragment, container, false);

        // Restores the one-time flags first, so updates after reconnecting do not replay the
        // banner or the basic tips.
        if (savedInstanceState != null) {
            mTargetCompleatedDisplayed = savedInstanceState.getBoolean("target_completed");
            mHasDisplayedBasicTips = savedInstanceState.getBoolean("displayed_basic_tips");
            mTargetTimeReached = savedInstanceState.getBoolean("target_time_reached");
        }

        // Colours are resolved before the init helpers run, because they tint icons with
        // mAccentColor.
        mAccentColor = AccentColorSettingsHelper.getAccentColor(getActivity());
        mTextColor = getResources().getColor(R.color.stone_regular_color);

        mActivityContentFlipper = (ViewFlipper) view.findViewById(R.id.content_flipper);
        mCurrentActivityFlipper = (ViewFlipper) view.findViewById(
                R.id.current_activity_flipper);
        mIntervalViewFlipper = (ViewFlipper) view.findViewById(R.id.interval_layout_flipper);

        mBackground = view.findViewById(R.id.background);
        mPauseButton = (PauseButton) view.findViewById(R.id.pause_button);
        mIntervalLayout = (IntervalLayout) view.findViewById(R.id.interval_layout);
        mBonusIntervalLayout = (BonusIntervalLayout) view.findViewById(R.id.bonus_interval_layout);
        mTotalTime = (TextView) view.findViewById(R.id.time_total);
        mTotalTimeText = (TextView) view.findViewById(R.id.time_total_text);
        mCurrentActivityText = (TextView) view.findViewById(R.id.current_activity_text);
        mRunningTimeLeft = (TextView) view.findViewById(R.id.time_running_counter);

        mIntervalLayout.setColors(mAccentColor, getResources().getColor(R.color.gray_regular_color));
        // Bonus intervals sit on the accent background, so their layout uses opaque white and
        // translucent white instead of the accent and gray pair.
        mBonusIntervalLayout.setColors(0xFFFFFFFF, 0x66FFFFFF);

        GenderType genderType = UserProfile.getGender(getActivity());

        initRunningView(view, genderType);
        initWalkingView(view, genderType);
        initTargetReachedView(view);

        // The click only asks the service to pause; the dialog itself appears later through the
        // onWorkoutPaused callback.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivityService != null) {
                    mActivityService.pauseWorkout();
                    AnalyticsWrapper.sendWorkoutViewOnPauseClicked();
                }
            }
        });

        // A single dialog instance is reused for every pause; its elapsed time is refreshed before
        // each show.
        mPauseDialog = PauseDialogFragment.newInstance();
        mPauseDialog.setOnActionListener(this);

        // Blinking countdown while waiting for the user to start running
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.33f, 1f),
                Keyframe.ofFloat(0.66f, 0.5f),
                Keyframe.ofFloat(1f, 0f));
        // The alpha goes 0 → 1 at one third → 0.5 at two thirds → 0, repeating every 1250 ms until
        // updateCountdownTime calls end() once the user is actually running.
        mRunningAnimator = ObjectAnimator.ofPropertyValuesHolder(mRunningTimeLeft, pvhAlpha);
        mRunningAnimator.setDuration(1250);
        mRunningAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        return view;
    }

    /**
     * Tapping the banner cancels the pending switch callback and shows the activity content right
     * away, so the bonus tips from that callback are skipped.
     */
    private void initTargetReachedView(View view) {
        mTargetTimeText = (TextView) view.findViewById(R.id.target_time);
        mTargetReachedView = view.findViewById(R.id.target_reached_view);
        mTargetReachedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mSwitchViewCallback);
                mActivityContentFlipper.setDisplayedChild(CONTENT_ACTIVITY);
            }
        });
    }

    /**
     * Any gender other than FEMALE gets the male drawables; the clothes layer is multiplied with
     * the accent colour, so its shading stays while the hue follows the chosen accent.
     */
    private void initRunningView(View view, GenderType genderType) {
        mCircleView = (ProgressFillView) view.findViewById(R.id.running_circle_icon);
        mCircleView.setFillColor(AccentColorSettingsHelper.getSecondaryColor(getActivity()));
        mRunningBodyIcon = (ImageView) view.findViewById(R.id.running_body_icon);
        mRunningClothesIcon = (ImageView) view.findViewById(R.id.running_clothes_icon);
        mRunningClothesIcon.setColorFilter(mAccentColor, PorterDuff.Mode.MULTIPLY);
        mRunningBodyIcon.setImageResource(genderType == GenderType.FEMALE ?
                R.drawable.running_girl_body : R.drawable.running_guy_body);
        mRunningClothesIcon.setImageResource(genderType == GenderType.FEMALE ?
                R.drawable.running_girl_clothes : R.drawable.running_guy_clothes);
    }

    /**
     * The walking clothes use the single-argument setColorFilter, whose default mode is SRC_ATOP,
     * so unlike the running icon they take the flat accent colour.
     */
    private void initWalkingView(View view, GenderType genderType) {
        mWalkingActivityText = (TextView) view.findViewById(R.id.walking_activity_text);
        mWalkingActivityBodyIcon = (ImageView) view.findViewById(R.id.walking_activity_body_icn);
        mWalkingActivityClothesIcon = (ImageView) view.findViewById(R.id.walking_activity_clothes_icn);
        mWalkingShadowIcon = (ImageView) view.findViewById(R.id.walking_activity_shadow_icn);
        mSuperAchieverIcon = (ImageView) view.findViewById(R.id.running_super_achiever_icon);
        mWalkingActivityClothesIcon.setColorFilter(mAccentColor);
        mWalkingActivityBodyIcon.setImageResource(genderType == GenderType.FEMALE ?
                R.drawable.walking_girl_body : R.drawable.walking_guy_body);
        mWalkingActivityClothesIcon.setImageResource(genderType == GenderType.FEMALE ?
                R.drawable.walking_girl_clothes : R.drawable.walking_guy_clothes);
    }

    /**
     * Looks the parameters up by the id the activity got in its intent; the stored map is read
     * later in onActivityServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntentParameters = IntentParameterStorage.getParameters(
                getActivity().getIntent().getStringExtra(WorkoutActivity.EXTRA_INTENT_PARAMETERS));
    }

    /**
     * Starting the service before binding keeps it alive after onStop unbinds, so recording goes
     * on while the screen is hidden. The application context is used both here and for unbinding,
     * so the same context holds the binding. The extras pass drawable and string resource ids and
     * this activity's class name.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity().getApplicationContext();
        Intent intent = new Intent(context, WorkoutService.class);
        intent.putExtra("com.velnenor.ippo.extra.ICON", R.drawable.ic_stat_notify);
        intent.putExtra("com.velnenor.ippo.extra.TITLE", R.string.app_name);
        intent.putExtra("com.velnenor.ippo.extra.MESSAGE", R.string.background_notification);
        intent.putExtra("com.velnenor.ippo.extra.CLASS",
                WorkoutActivity.class.getName());
        context.startService(intent);
        mBoundToService =
                context.bindService(intent, mActivityServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Removing the observer before unbinding means no UI updates reach a stopped fragment; onStart
     * binds again and re-registers.
     */
    @Override
    public void onStop() {
        super.onStop();
        FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness", "ActiveFragment onStop");
        if (mActivityService != null) {
            mActivityService.removeObserver(this);
        }
        if (mBoundToService) {
            getActivity().getApplicationContext().unbindService(mActivityServiceConnection);
            mBoundToService = false;
        }
    }

    /**
     * The binder cast works only because the service runs in the same process and returns its
     * LocalBinder.
     */
    private final ServiceConnection mActivityServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness",
                    "ActiveFragment com.velnenor.ippo.workout.service connected");
            mActivityService = ((WorkoutService.LocalBinder) service).getService();
            onActivityServiceConnected();
        }

        // Only logs; mActivityService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            FitnessLog.log(FitnessLog.Level.DEBUG, "SonyFitness",
                    "ActiveFragment com.velnenor.ippo.workout.service disconnected");
        }
    };

    @Override
    public void onWorkoutStarted() {
        //Nothing to do
    }

    /**
     * Shows the dialog only if none with the tag exists yet, which avoids stacking dialogs after
     * recreation. Cancelling the pending switch callback leaves the banner up and skips the bonus
     * tips while paused.
     */
    @Override
    public void onWorkoutPaused() {
        if (mActivityService != null) {
            mPauseDialog.setElapsedTime(mActivityService.getElapsedTime());
            if (getFragmentManager().findFragmentByTag("pause_dialog") == null) {
                mPauseDialog.show(getFragmentManager(), "pause_dialog");
            }
            mHandler.removeCallbacks(mSwitchViewCallback);
        }
    }

    /**
     * dismissAllowingStateLoss avoids an exception when the callback arrives after the activity
     * saved its state.
     */
    @Override
    public void onWorkoutResumed() {
        if (mActivityService != null && mPauseDialog != null) {
            mPauseDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDataChanged() {
        updateUi();
    }

    @Override
    public void onSaveWorkoutStarted() {
        //Nothing to do
    }

    /**
     * The workout is pinned in the background before leaving. On success, first_start is cleared
     * and the workout is passed to StartActivity by storing it in IntentParameterStorage and
     * putting only its id in the intent. On failure the user stays here with a toast.
     */
    @Override
    public void onSaveWorkoutFinished(final Workout result) {
        if (mActivityService != null && mPauseDialog != null) {
            mPauseDialog.dismissAllowingStateLoss();
        }
        // The callback runs after the pin completes, possibly after this fragment is detached,
        // hence the getActivity check inside.
        result.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException pe) {
                // The user may have left this screen while the workout was pinned.
                if (getActivity() == null) {
                    return;
                }
                if (pe == null) {
                    Settings.getInstance().setBool(getActivity(), "first_start", false);
                    Intent intent = new Intent(getActivity(), StartActivity.class);
                    Map<String, Object> intentParameters = new HashMap<String, Object>();
                    intentParameters.put(StartActivity.INTENT_PARAMETERS_WORKOUT, result);
                    String parameterId = IntentParameterStorage.storeParameters(intentParameters);
                    intent.putExtra(StartActivity.EXTRA_INTENT_PARAMETERS, parameterId);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness", "Failed to pin workout", pe);
                    Toast.makeText(getActivity(), "Failed to save workout", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns to StartActivity with no parameters and closes this screen.
     */
    @Override
    public void onInvalidWorkout() {
        if (mBoundToService && mPauseDialog != null) {
            mPauseDialog.dismissAllowingStateLoss();
        }
        Intent intent = new Intent(getActivity(), StartActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Registers before reading any state so no change is missed. The workout is started only when
     * the service is idle and a workout was passed in, so reconnecting after rotation or a return
     * from the background joins the running workout instead of restarting it. If the service is
     * already paused, the dialog is shown again unless one survived under its tag.
     */
    private void onActivityServiceConnected() {
        if (mActivityService != null) {
            mActivityService.addObserver(this);
            if (!mActivityService.isStarted() && mIntentParameters.get(WorkoutActivity.INTENT_PARAMETERS_WORKOUT) != null) {
                Workout workout = (Workout) mIntentParameters.get(WorkoutActivity.INTENT_PARAMETERS_WORKOUT);
                mActivityService.startWorkout(workout);
                AnalyticsWrapper.sendWorkoutViewOnStart();
            }
            WorkoutInterval[] intervals = mActivityService.getIntervals();
            mIntervalLayout.setIntervals(intervals);
            mBonusIntervalLayout.setIntervals(intervals);
            updateUi();

            if (mActivityService.isPaused() && getFragmentManager().findFragmentByTag("pause_dialog") == null) {
                mPauseDialog.setElapsedTime(mActivityService.getElapsedTime());
                mPauseDialog.show(getFragmentManager(), "pause_dialog");
            }
        }
    }

    /**
     * A null current interval stands for the state after the last interval and is handled by each
     * helper. updateTargetCompleted runs last, so its banner switch follows the other updates of
     * the same refresh.
     */
    private void updateUi() {
        if (mActivityService != null) {
            WorkoutInterval currentInterval = mActivityService.getCurrentInterval();
            updateCommonUi(currentInterval);
            updateCountdownTime(currentInterval);
            updateIntervalLayout(currentInterval);
            updateCurrentActivity(currentInterval);
            updateTargetCompleted(currentInterval);
        }
    }

    /**
     * Only these three flags are saved; everything else is rebuilt from the service after
     * reconnecting.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("target_completed", mTargetCompleatedDisplayed);
        outState.putBoolean("displayed_basic_tips", mHasDisplayedBasicTips);
        outState.putBoolean("target_time_reached", mTargetTimeReached);
    }

    /**
     * Fires once, on the first refresh where the current interval is a bonus one. The banner shows
     * the expected running time and a switch back to the activity content is posted 6000 ms later,
     * with the bonus tips armed.
     */
    private void updateTargetCompleted(WorkoutInterval currentInterval) {
        if (!mTargetTimeReached && currentInterval != null && currentInterval.isBonusInterval()) {
            mTargetCompleatedDisplayed = true;
            mTargetTimeReached = true;
            mTargetTimeText.setText(FormatUtils.timeToHMMSSwithHoursOptional(
                    mActivityService.getExpectedMililsecondsRunning()));
            mActivityContentFlipper.setDisplayedChild(CONTENT_TARGET_REACHED);
            mSwitchViewCallback.setIsFirstBonus(true);
            mHandler.postDelayed(mSwitchViewCallback, 6000);
            AnalyticsWrapper.sendWorkoutViewIntervalsDone();
        }
    }

    /**
     * Text, background and pause button colours are all chosen by the helpers below, so regular
     * and bonus intervals keep one consistent scheme.
     */
    private void updateCommonUi(WorkoutInterval currentInterval) {
        int textColor = getTextColor(currentInterval);

        mBackground.setBackgroundColor(getBackgroundColor(currentInterval));
        mCurrentActivityText.setTextColor(textColor);
        mTotalTime.setText(
                FormatUtils.timeToHMMSSwithHoursOptional(mActivityService.getElapsedTime()));
        mTotalTime.setTextColor(textColor);
        mTotalTimeText.setTextColor(textColor);
        mPauseButton.setColor(getAccentColor(currentInterval),
                getBackgroundColor(currentInterval));
        mPauseButton.setBackground(getPauseButtonBg(currentInterval));
    }

    /**
     * Starts from the finished child and changes it only for a real interval. The flipper is
     * switched only when the index differs, so frequent refreshes leave an unchanged flipper
     * alone.
     */
    private void updateIntervalLayout(WorkoutInterval currentInterval) {
        int childToDisplay = INTERVAL_VIEW_DONE;
        if (currentInterval != null) {
            WorkoutInterval[] intervals = mActivityService.getIntervals();

            if (!currentInterval.isBonusInterval()) {
                mIntervalLayout.updateIntervals(intervals);
                childToDisplay = INTERVAL_VIEW_TARGET;
            } else {
                mBonusIntervalLayout.updateIntervals(intervals);
                childToDisplay = INTERVAL_VIEW_BONUS;
            }
        }
        if (mIntervalViewFlipper.getDisplayedChild() != childToDisplay) {
            mIntervalViewFlipper.setDisplayedChild(childToDisplay);
        }
    }

    /**
     * Chooses the running, walking or finished child from the interval type; any type other than
     * RUN uses the walking view. The basic tips are tried on every refresh once the first regular
     * interval passes 10000 ms, for example at 10001 ms, and showBasicTips keeps them from showing
     * twice.
     */
    private void updateCurrentActivity(WorkoutInterval currentInterval) {
        if (currentInterval != null) {
            if (!currentInterval.isBonusInterval() && currentInterval.getIntervalNumber() == 1
                    && currentInterval.getElapsedTime() > 10000) {
                showBasicTips();
            }

            if (currentInterval.getType() == Task.Type.RUN) {
                if (mCurrentActivityFlipper.getDisplayedChild() != ACTIVITY_RUNNING) {
                    mCurrentActivityFlipper.setDisplayedChild(ACTIVITY_RUNNING);
                }
                updateRunningActivity(currentInterval);
            } else {
                if (mCurrentActivityFlipper.getDisplayedChild() != ACTIVITY_WALKING) {
                    mCurrentActivityFlipper.setDisplayedChild(ACTIVITY_WALKING);
                }
                updateWalkingActivity(currentInterval.isBonusInterval());
            }
        } else {
            if (mCurrentActivityFlipper.getDisplayedChild() != ACTIVITY_DONE) {
                mCurrentActivityFlipper.setDisplayedChild(ACTIVITY_DONE);
            }
            updateSuperBonusActivity();
        }
        mWalkingActivityText.setTextColor(getTextColor(currentInterval));
    }

    /**
     * The flag is set only after the dialog is actually shown, so if transactions aren't allowed
     * or another tips dialog is up, a later refresh tries again. executePendingTransactions makes
     * the new dialog findable by tag at once, which stops a second dialog on the next update.
     */
    private void showBasicTips() {
        if (!mHasDisplayedBasicTips && WorkoutTipsDialogFragment.shouldShowTips(getActivity(), "basic_tips")) {
            WorkoutActivity activity = (WorkoutActivity) getActivity();
            if (activity != null && activity.isFragmentTransactionsAllowed()
                    && getFragmentManager().findFragmentByTag("tips_dialog") == null) {
                WorkoutTipsDialogFragment.newInstance("basic_tips",
                        R.drawable.img_helper1, R.string.workout_tips_recognize, R.string.workout_tips_recognize_delay).show(getFragmentManager(), "tips_dialog");
                getFragmentManager().executePendingTransactions();
                mHasDisplayedBasicTips = true;
            }
        }
    }

    /**
     * Works like showBasicTips with the bonus key and images; it is reached only through
     * SwtichViewCallback.
     */
    private void showBonusTips() {
        if (!mHasDisplayedBonusTips && WorkoutTipsDialogFragment.shouldShowTips(getActivity(), "bonus_tips")) {
            WorkoutActivity activity = (WorkoutActivity) getActivity();
            if (activity != null && activity.isFragmentTransactionsAllowed()
                    && getFragmentManager().findFragmentByTag("tips_dialog") == null) {
                WorkoutTipsDialogFragment.newInstance("bonus_tips",
                        R.drawable.img_helper2, R.string.workout_tips_super_mode,
                        R.string.workout_tips_super_mode_secondary).show(getFragmentManager(), "tips_dialog");
                getFragmentManager().executePendingTransactions();
                mHasDisplayedBonusTips = true;
            }
        }
    }

    /**
     * With max and value both 1 the circle is drawn full, marking the workout as done.
     */
    private void updateSuperBonusActivity() {
        mCircleView.setMax(1);
        mCircleView.setValue(1);
        mCurrentActivityText.setText(R.string.total_time_running);
        updateRunningCircleContent(true);
    }

    /**
     * The circle fills in proportion to elapsed over duration; for example, 30000 of 60000 ms
     * gives a half-filled circle. The label tells whether the service currently detects running or
     * is still waiting for it.
     */
    private void updateRunningActivity(WorkoutInterval currentInterval) {
        mCircleView.setMax(currentInterval.getDuration());
        mCircleView.setValue(currentInterval.getElapsedTime());
        if (mActivityService.getCurrentActivity() == ActivityType.RUNNING) {
            mCurrentActivityText.setText(R.string.current_activity_type_running);
        } else {
            mCurrentActivityText.setText(R.string.current_activity_type_waiting_to_run);
        }
        updateRunningCircleContent(currentInterval.isBonusInterval());
    }

    /**
     * The super achiever icon is only ever made visible here.
     */
    private void updateRunningCircleContent(boolean isBonus) {
        if (isBonus) {
            mSuperAchieverIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shadow icon is only ever made visible here.
     */
    private void updateWalkingActivity(boolean isBonus) {
        mCurrentActivityText.setText(R.string.current_activity_type_walk);
        if (isBonus) {
            mWalkingShadowIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walking intervals show a steady countdown of time left. Run intervals show time left too,
     * and the finished state shows total running time; in both, the text blinks until the service
     * reports RUNNING. For example, duration 60000 and elapsed 45500 give 14500 ms left.
     */
    private void updateCountdownTime(WorkoutInterval currentInterval) {
        long timeLeft;
        if (currentInterval != null && currentInterval.getType() != Task.Type.RUN) {
            // end() also resets alpha, but setting 1f explicitly makes sure the text is fully
            // visible whatever frame the animator stopped on.
            mRunningAnimator.end();
            mRunningTimeLeft.setAlpha(1f);
            mAnimationRunning = false;
            timeLeft = currentInterval.getDuration() - currentInterval.getElapsedTime();
        } else {
            if (currentInterval != null) {
                timeLeft = currentInterval.getDuration() - currentInterval.getElapsedTime();
            } else {
                timeLeft = mActivityService.getMillisecondsRunning();
            }
            if (mActivityService.getCurrentActivity() == ActivityType.RUNNING) {
                mRunningAnimator.end();
                mRunningTimeLeft.setAlpha(1f);
                mAnimationRunning = false;
            } else if (!mAnimationRunning) {
                mAnimationRunning = true;
                mRunningAnimator.start();
            }
        }
        mRunningTimeLeft.setText(FormatUtils.timeToMSS(timeLeft));
        mRunningTimeLeft.setTextColor(getTextColor(currentInterval));
    }

    /**
     * The four colour helpers share one test: null or bonus means the inverted scheme (white
     * foreground on accent background), otherwise the accent or stone colour on white.
     */
    private int getAccentColor(WorkoutInterval currentInterval) {
        return currentInterval == null || currentInterval.isBonusInterval()
                ? 0xFFFFFFFF : mAccentColor;
    }

    private int getBackgroundColor(WorkoutInterval currentInterval) {
        return currentInterval == null || currentInterval.isBonusInterval()
                ? mAccentColor : 0xFFFFFFFF;
    }

    private int getPauseButtonBg(WorkoutInterval currentInterval) {
        return currentInterval == null || currentInterval.isBonusInterval()
                ? R.drawable.bg_pause_spr : R.drawable.bg_pause_rg;
    }

    private int getTextColor(WorkoutInterval currentInterval) {
        return currentInterval == null || currentInterval.isBonusInterval()
                ? 0xFFFFFFFF : mTextColor;
    }

    //PauseDialogFragment.OnActionListener
    @Override
    public void onContinueClicked() {
        if (mActivityService != null && mActivityService.isPaused()) {
            mActivityService.resumeWorkout();
        }
    }

    /**
     * Finish and discard just hand over to the service; what follows comes back through the
     * recorder callbacks.
     */
    @Override
    public void onFinishedClicked() {
        if (mActivityService != null) {
            mActivityService.endWorkout();
        }
    }

    @Override
    public void onDiscardClicked() {
        if (mActivityService != null) {
            mActivityService.abortWorkout();
        }
    }
}
