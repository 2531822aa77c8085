/*
 * Decides where the app goes on launch. onCreate fetches the Parse config in the background and
 * compares the installed version code with minVersion and minRecommendedVersion, showing either a
 * blocking or a skippable upgrade dialog, or else calling handleInitFlow. That flow sends a
 * first-time user to the intro, binds to the workout service when a Parse user exists, or logs in
 * or signs up on a background task while an animation plays. The service connection, the task
 * result and the animation end each lead to the next screen and finish this one; mBoundToService
 * and mIsFragmentTransactionAllowed carry state between these callbacks.
 */
package com.velnenor.ippo;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.velnenor.ippo.ui.ChangeGuideFragment;
import com.velnenor.ippo.ui.IntroActivity;
import com.velnenor.ippo.ui.StartActivity;
import com.velnenor.ippo.ui.WorkoutActivity;
import com.velnenor.ippo.workout.service.WorkoutRecorder;
import com.velnenor.ippo.workout.service.WorkoutService;
import com.velnenor.ippo.workout.util.Animations;
import com.velnenor.ippo.workout.util.FitnessLog;
import com.velnenor.ippo.workout.util.Settings;

import java.security.SecureRandom;
import java.util.ArrayList;

public class LauncherActivity extends Activity {

    /**
     * Built anew in each startUpdateAnimation and read back in stopUpdateAnimation, so stop must
     * come after start.
     */
    private AnimatorSet mAnimations;
    private View mAnimationContainer;
    private ImageView mImage1;
    private ImageView mImage2;
    private ImageView mImage3;

    //initial state is not allowed.
    private boolean mIsFragmentTransactionAllowed = false;

    private TextView mAnimationText;
    /**
     * Hidden until a login attempt fails; pressing it hides it again and reruns the login task.
     */
    private View mRetryButton;

    private TextView mAnimationHeader;

    /**
     * Keeps track of if we are bound to the WorkoutService or not.
     */
    private boolean mBoundToService;

    /**
     * Workout service connection for current activity.
     */
    private final ServiceConnection mActivityServiceConnection = new ServiceConnection() {
        // Runs once the bind made in bindToService completes; the binder is cast to
        // WorkoutService.LocalBinder, so the service must live in this process. Either branch
        // starts another screen and finishes this one, and the connection is dropped right away
        // because only the started state was needed.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WorkoutRecorder activityService = ((WorkoutService.LocalBinder) service).getService();
            if (activityService.isStarted()) {
                FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "LauncherActivity resume existing running activity");
                startActivity(new Intent(LauncherActivity.this, WorkoutActivity.class));
                finish(); // done here, continuing with previous activity
            } else {
                FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "LauncherActivity no running activity");
                finishAndGoToStartActivity();
            }
            unbindFromService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "LauncherActivity service disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears every notification this app has posted, so opening the app dismisses them.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        /*
         * If this activity is launched from the Launcher while the task is already
         * running, finish instead of stacking another instance on top of it.
         */
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // Nothing is shown until this callback decides between an upgrade dialog and
        // handleInitFlow. If the fetch fails, the last cached config is used instead.
        ParseConfig.getInBackground(new ConfigCallback() {

            @Override
            public void done(ParseConfig parseConfig, ParseException pe) {
                if (pe == null) {
                    FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Parse Config retrieved successfully");
                } else {
                    FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Parse Config retrieval failed - falling back to cached copy", pe);
                    parseConfig = ParseConfig.getCurrentConfig();
                }

                if (parseConfig != null) {
                    // A missing key reads as -1, which no version code is below, so an absent
                    // setting never blocks start-up.
                    int minVersion = parseConfig.getInt("minVersion", -1);
                    int minRecommendedVersion = parseConfig.getInt("minRecommendedVersion", -1);

                    // Starts at Integer.MAX_VALUE so that if the package lookup fails, both checks
                    // pass and the app starts instead of asking for an upgrade.
                    int currentVersion = Integer.MAX_VALUE;

                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        currentVersion = packageInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG, "Failed to retrieve latest version of application from package-manager", nnfe);
                    }
                    FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Starting application with minVersion " + minVersion + " and currentVersion " + currentVersion);
                    // The hard minimum wins over the recommended one: with versionCode 47,
                    // minVersion 50 forces an upgrade, while minVersion 40 with
                    // minRecommendedVersion 50 shows the dialog that can be skipped.
                    if (currentVersion < minVersion || currentVersion < minRecommendedVersion) {
                        if (currentVersion < minVersion) {
                            showForceUpgradeDialog();
                        } else {
                            showRecommendedUpgradeDialog();
                        }
                    } else
                    /*
                     * Default behaviour, allow the user to start the application.
                     */
                    {
                        handleInitFlow();
                    }
                } else {
                    // No config at all, not even a cached one, so start normally.
                    handleInitFlow();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fragment dialogs may only be shown while resumed; committing one after the state is
        // saved throws IllegalStateException, so handleCreateOrLoginResult checks this flag.
        mIsFragmentTransactionAllowed = true;
    }

    @Override
    protected void onPause(){
        // Cleared before super.onPause so a login result that arrives during or after the pause
        // sees false.
        mIsFragmentTransactionAllowed = false;
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "LauncherActivity onDestroy()");
        // Unbinds if the service callback never arrived, so the connection does not outlive the
        // activity.
        unbindFromService();
        super.onDestroy();
    }

    /**
     * Reached from the config callback and from the recommended-upgrade dialog. show_intro
     * defaults to true, so a fresh install sees the intro first. With no cached Parse user it
     * inflates the launcher layout and caches the views that the animation and login task use;
     * they must be found before startCreateOrLoginUser, because onPreExecute touches them.
     */
    private void handleInitFlow() {
        Settings settings = Settings.getInstance();
        boolean showIntro = settings.getBool(this, "show_intro", true /* default value */);

        if (showIntro) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();
        } else {

            if (ParseUser.getCurrentUser() == null) {
                FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "No existing user");
                setContentView(R.layout.launcher_view);
                View root = findViewById(R.id.view_challenge_root_view);
                mAnimationContainer = root.findViewById(R.id.animation);
                mAnimationText = (TextView) root.findViewById(R.id.animation_text);
                mRetryButton = root.findViewById(R.id.retry);
                mAnimationHeader = (TextView) root.findViewById(R.id.start_workout_title);

                setupAnimation(root);

                startCreateOrLoginUser();
            } else {

                // A user is already logged in, so the next screen depends on whether a workout is
                // running, which onServiceConnected reads from the service.
                bindToService();
            }
        }
    }

    /**
     * Guarded by mBoundToService because unbindService throws IllegalArgumentException for a
     * connection that is not bound; it is called from both onServiceConnected and onDestroy.
     */
    private void unbindFromService() {
        if (mBoundToService) {
            unbindService(mActivityServiceConnection);
            mBoundToService = false;
        }
    }

    private void bindToService() {
        // The flag is set right after bindService, before the connection arrives, so a second call
        // does not bind twice and onDestroy can still unbind a pending bind.
        if (!mBoundToService) {
            final Intent intent = new Intent(LauncherActivity.this, WorkoutService.class);
            startService(intent); // keep in background
            bindService(intent, mActivityServiceConnection, Context.BIND_AUTO_CREATE);
            mBoundToService = true;
        }
    }

    /**
     * Runs on the login task's worker thread, since logIn and signUp block on the network. If
     * logging in throws for any reason, it falls through to creating an account, and a null result
     * means both failed.
     */
    private ParseUser doLogin() {
        ParseUser user = null;
        try {
            user = ParseUser.logIn(getUsername(), getPassword());
        } catch (ParseException pe) {
            FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG, "Failed to log-in. Creating new user instead", pe);

            user = doSignup();
        }
        return user;
    }

    /**
     * Returns null instead of throwing when sign-up fails; doInBackground turns that into a false
     * result and the retry button.
     */
    private ParseUser doSignup() {
        ParseUser user = new ParseUser();
        user.setUsername(getUsername());
        user.setPassword(getPassword());
        try {
            user.signUp();
        } catch (ParseException pe) {
            FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG, "Failed to sign-in", pe);
            user = null;
        }
        return user;
    }

    /**
     * Used by the service callback and the login result; starts StartActivity and removes this
     * activity from the back stack.
     */
    public void finishAndGoToStartActivity() {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    private String getUsername() {

        // With use_random_user set, each call returns a fresh random value instead of the stored
        // one.
        if (getResources().getBoolean(R.bool.use_random_user)) {
            return generateRandomCredential();
        }
        // Others can read the device id and the user name, so neither is the password: both
        // credentials are random values kept on this device.
        return getStoredCredential("user_name");
    }

    private String getPassword() {
        // Same rule as getUsername, with its own stored key.
        if (getResources().getBoolean(R.bool.use_random_user)) {
            return generateRandomCredential();
        }
        return getStoredCredential("user_password");
    }

    /**
     * Made once and kept in the settings, so later logins on this device use the same value. With
     * the app's data cleared, a new account is made.
     */
    private String getStoredCredential(String key) {
        String credential = Settings.getInstance().getString(this, key, null);
        if (credential == null) {
            credential = generateRandomCredential();
            Settings.getInstance().setString(this, key, credential);
        }
        return credential;
    }

    /**
     * 32 bytes from SecureRandom become a 64-character lowercase hex string.
     */
    private String generateRandomCredential() {
        byte[] data = new byte[32];
        SecureRandom randomGen = new SecureRandom();
        randomGen.nextBytes(data);
        return hexEncode(data);
    }

    /**
     * Writes two hex digits per byte, high nibble first. Masking before the shift keeps sign
     * extension out: the byte 0xA7 is -89 and widens to 0xFFFFFFA7, so (b & 0xf0) >> 4 is 10,
     * giving 'a', and b & 0x0f is 7, so the pair is a7.
     */
    private static String hexEncode(byte[] aInput) {
        StringBuilder result = new StringBuilder();
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        for (int idx = 0; idx < aInput.length; ++idx) {
            byte b = aInput[idx];
            result.append(digits[(b & 0xf0) >> 4]);
            result.append(digits[b & 0x0f]);
        }
        return result.toString();
    }

    /**
     * Called from doInBackground, so it starts on the worker thread; the subscribe itself is
     * asynchronous, and a failure is only logged and does not change the login result.
     */
    private void subscribeForPush(ParseUser newUser) {
        String channel = "user_push_" + newUser.getObjectId();
        /*
         * Associate this installation with the user's push-channel so that
         * push-notifications for the user are received.
         */
        FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Registering for push on channel " + channel);
        ParsePush.subscribeInBackground(channel, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e != null) {
                    FitnessLog.log(FitnessLog.Level.ERROR, Configuration.LOG_TAG, "Failed to subscribe for push", e);
                } else {
                    FitnessLog.log(FitnessLog.Level.DEBUG, Configuration.LOG_TAG, "Subscribed for push");
                }
            }
        });
    }

    /**
     * Offers no way to continue: the only button opens the store listing and finishes, and back
     * finishes too. setCancelable(false) stops back from closing the dialog by itself, so the key
     * listener handles it.
     */
    private void showForceUpgradeDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.application_update_required_title);

        builder.setMessage(R.string.application_update_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.application_update_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = getPackageName();
                try {
                    // The market scheme opens the store app; if no activity handles it, the same
                    // listing opens over http in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                finish();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(
                    DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lets the user continue with the current version. Not now calls cancel, which fires the
     * cancel listener and so handleInitFlow; back calls handleInitFlow itself and then dismiss,
     * which does not fire the cancel listener.
     */
    private void showRecommendedUpgradeDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.application_update_available_title);
        builder.setMessage(R.string.application_update_message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.application_update_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                finish();
            }
        });

        builder.setNegativeButton(R.string.application_update_not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                handleInitFlow();

            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(
                    DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleInitFlow();
                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Runs on the thread pool executor rather than the default serial one, so it does not wait
     * behind other AsyncTasks.
     */
    private void startCreateOrLoginUser() {
        LoginAsyncTask task = new LoginAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the main thread after the animation ends. On success it shows the guide picker while
     * show_pick_guide is unset or true, or else goes to StartActivity; if the activity is paused
     * or finishing, it finishes without showing the picker. On failure it shows the retry button
     * and failure texts and keeps the activity open.
     */
    private void handleCreateOrLoginResult(boolean result) {
        if (result) {
            Settings settings = Settings.getInstance();
            boolean shouldPickGuide = settings.getBool(this, "show_pick_guide", true /* default value */);
            if (shouldPickGuide){
                if (!isFinishing() && mIsFragmentTransactionAllowed) {
                    final DialogFragment f = ChangeGuideFragment.newInstance(true);
                    f.show(getFragmentManager(), "change_guide");
                }else{
                    finish();
                }
            }else{
                finishAndGoToStartActivity();
            }

        } else {
            mRetryButton.setVisibility(View.VISIBLE);
            mRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the failure text before a new attempt; onPreExecute restarts the
                    // animation and resets the header.
                    mRetryButton.setVisibility(View.GONE);
                    mAnimationText.setText("");
                    startCreateOrLoginUser();
                }
            });
            mAnimationHeader.setText(R.string.creating_account_failed_header);
            mAnimationText.setText(R.string.creating_account_failed_content);

        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the blocking login in
     * doInBackground; the result is true only if a user was obtained.
     */
    private class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startUpdateAnimation();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            long startTime = System.currentTimeMillis();
            ParseUser user = doLogin();
            if (user != null) {
                subscribeForPush(user);
            }
            // Pads the work to at least two seconds so the animation is seen: a login that takes
            // 600 ms then sleeps another 1400 ms, while one that takes 3000 ms does not sleep.
            long delta = System.currentTimeMillis() - startTime;
            long minAnimationDuration = 2000; // make the animation play for at least 2 seconds

            if (delta < minAnimationDuration) {
                SystemClock.sleep(minAnimationDuration - delta);
            }
            return user != null;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // The result passes through the animation's end before any navigation, so the outcome
            // shows only after the current pulse finishes.
            stopUpdateAnimation(result);
        }
    }

    /**
     * Must run before startUpdateAnimation, which animates these three views.
     */
    private void setupAnimation(View container) {
        mImage1 = (ImageView) container.findViewById(R.id.i1);
        mImage2 = (ImageView) container.findViewById(R.id.i2);
        mImage3 = (ImageView) container.findViewById(R.id.i3);
    }

    /**
     * Adds three 1500 ms animators for scaleX, scaleY and alpha on one view, all repeating without
     * end and sharing one start delay. The view grows from 0.75 to full size at 70% of the cycle
     * and shrinks back, while alpha rises from 0 to 1 at the midpoint and falls to 0, so each
     * image pulses once per cycle.
     */
    private void addAnimations(final ArrayList<Animator> animationList, final View target,
                              long startDelay) {
        Keyframe kf0 = Keyframe.ofFloat(0f, 0.75f);
        Keyframe kf1 = Keyframe.ofFloat(0.4f, 0.95f);
        Keyframe kf2 = Keyframe.ofFloat(0.7f, 1f);
        Keyframe kf3 = Keyframe.ofFloat(0.9f, 0.95f);
        Keyframe kf4 = Keyframe.ofFloat(1f, 0.75f);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2, kf3, kf4);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2, kf3, kf4);

        Keyframe kfa0 = Keyframe.ofFloat(0f, 0f);
        Keyframe kfa1 = Keyframe.ofFloat(0.3f, 0.8f);
        Keyframe kfa2 = Keyframe.ofFloat(0.5f, 1f);
        Keyframe kfa3 = Keyframe.ofFloat(0.7f, 0.8f);
        Keyframe kfa4 = Keyframe.ofFloat(1f, 0f);
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofKeyframe("alpha", kfa0, kfa1, kfa2, kfa3, kfa4);

        ObjectAnimator xScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleX);
        ObjectAnimator yScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleY);
        ObjectAnimator alpha = ObjectAnimator.ofPropertyValuesHolder(target, pvhAlpha);
        xScale.setDuration(1500);
        yScale.setDuration(1500);
        alpha.setDuration(1500);
        xScale.setRepeatCount(Animation.INFINITE);
        yScale.setRepeatCount(Animation.INFINITE);
        alpha.setRepeatCount(Animation.INFINITE);
        xScale.setStartDelay(startDelay);
        yScale.setStartDelay(startDelay);
        alpha.setStartDelay(startDelay);
        animationList.add(xScale);
        animationList.add(yScale);
        animationList.add(alpha);
    }

    private void startUpdateAnimation() {
        mAnimationContainer.setVisibility(View.VISIBLE);

        ArrayList<Animator> animationList = new ArrayList<Animator>();
        // Delays of 0, 500 and 1000 ms stagger the images by a third of the 1500 ms cycle, so the
        // pulse moves across them.
        addAnimations(animationList, mImage1, 0);
        addAnimations(animationList, mImage2, 500);
        addAnimations(animationList, mImage3, 1000);
        mAnimations = new AnimatorSet();
        mAnimations.playTogether(animationList);
        mAnimations.start();
        mAnimationHeader.setText(R.string.creating_account);
    }

    /**
     * Setting every repeat count to zero lets each animator finish its current cycle and then
     * stop, so the set ends and its listener runs. The cast holds because addAnimations adds only
     * ObjectAnimator instances.
     */
    private void stopUpdateAnimation(final boolean result) {
        ArrayList<Animator> list = mAnimations.getChildAnimations();
        for (Animator a : list) {
            ((ObjectAnimator) a).setRepeatCount(0);
        }
        // An animation that has already ended calls no listener: go on at once.
        if (!mAnimations.isRunning()) {
            handleCreateOrLoginResult(result);
            return;
        }
        mAnimations.addListener(new Animations.BaseAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                handleCreateOrLoginResult(result);

            }
        });
    }
}
