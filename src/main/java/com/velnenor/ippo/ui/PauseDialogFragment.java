/*
 * Shows the paused-workout dialog with continue, finish and discard choices and reports the choice
 * to one OnActionListener, sending an analytics event for each button action. Callers set the
 * listener and the elapsed time before the view is built, because onCreateView reads the time once
 * to decide whether finishing is offered. Continue is reached three ways: the continue button, a
 * tap on the root view, and cancelling the dialog. Discard goes through a second confirmation
 * dialog. Continue, finish and a confirmed discard dismiss this dialog with state loss allowed.
 */
package com.velnenor.ippo.ui;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.AnalyticsWrapper;

import java.util.concurrent.TimeUnit;

public class PauseDialogFragment extends DialogFragment {

    public interface OnActionListener {
        void onContinueClicked();

        void onFinishedClicked();

        void onDiscardClicked();
    }

    private OnActionListener mOnActionListener;
    /**
     * Compared with a millisecond value in onCreateView, so it is expected in milliseconds.
     */
    private long mElapsedTime;
    private RippleButton mContinueBg;
    private RippleButton mFinishBg;
    private RippleButton mDiscardBg;

    public static PauseDialogFragment newInstance() {
        return new PauseDialogFragment();
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    public void setElapsedTime(long elapsedTime) {
        mElapsedTime = elapsedTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnActionListener != null) {
            mOnActionListener.onContinueClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_pause_dialog, container, false);

        // A tap on the root view outside the buttons continues, the same as the continue button.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnActionListener != null) {
                    mOnActionListener.onContinueClicked();
                }
                AnalyticsWrapper.sendWorkoutViewOnContinueClicked();
                dismissAllowingStateLoss();
            }
        });

        // The accent color is read once here and applied to all three icons and to the continue
        // and discard labels; the finish label keeps its layout color.
        int accentColor = AccentColorSettingsHelper.getAccentColor(getActivity());

        View finishGroup = root.findViewById(R.id.finish_group);
        mContinueBg = (RippleButton) root.findViewById(
            R.id.pause_dialog_continue_bg);
        mFinishBg = (RippleButton) root.findViewById(R.id.pause_dialog_finish_bg);
        mDiscardBg = (RippleButton) root.findViewById(R.id.pause_dialog_discard_bg);
        mContinueBg.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnActionListener != null) {
                            mOnActionListener.onContinueClicked();
                        }
                        AnalyticsWrapper.sendWorkoutViewOnContinueClicked();
                        dismissAllowingStateLoss();
                    }
                });
        mFinishBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnActionListener != null) {
                    mOnActionListener.onFinishedClicked();
                }
                AnalyticsWrapper.sendWorkoutViewOnFinishClicked();
                dismissAllowingStateLoss();
            }
        });
        // Finish is hidden unless the workout is longer than the minimum. If the minimum were 60
        // seconds, the limit would be 60000 ms, so 60000 hides it and 60001 shows it. The time is
        // read only while the view is created, so later setElapsedTime calls do not change this.
        int minimumWorkoutTimeSeconds = getResources().getInteger(
                R.integer.minimum_workout_time_seconds);
        if (mElapsedTime <= TimeUnit.SECONDS.toMillis(minimumWorkoutTimeSeconds)) {
            finishGroup.setVisibility(View.GONE);
        }
        mDiscardBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildAndShowDeleteConfirmationDialog();
            }
        });

        mContinueBg.setIconColor(accentColor);
        mFinishBg.setIconColor(accentColor);
        mDiscardBg.setIconColor(accentColor);
        TextView discardLabel = (TextView) root.findViewById(R.id.pause_dialog_discard);
        discardLabel.setTextColor(accentColor);
        TextView continueLabel = (TextView) root.findViewById(R.id.pause_dialog_continue);
        continueLabel.setTextColor(accentColor);

        return root;
    }

    private void buildAndShowDeleteConfirmationDialog() {

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(R.string.discard_dlg_title);
        ab.setMessage(R.string.discard_dlg_message);
        // The confirmation cannot be cancelled with back; only its buttons close it.
        ab.setCancelable(false);
        ab.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnActionListener != null) {
                            mOnActionListener.onDiscardClicked();
                        }
                        AnalyticsWrapper.sendWorkoutViewOnDiscardClicked();
                        dismissAllowingStateLoss();
                    }
                });
        // Choosing no closes only the confirmation and leaves the pause dialog open, with no
        // listener call.
        ab.setNegativeButton(android.R.string.no, null);
        ab.create().show();
    }
}
