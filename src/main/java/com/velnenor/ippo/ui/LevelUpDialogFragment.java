/*
 * Shows a level-up dialog whose message and button text come from its arguments and whose
 * background and button text use the accent color. Whether the button is pressed or the dialog
 * cancelled, the color, level and heart counts from the arguments are reported to the target
 * fragment through onActivityResult with RESULT_OK. Instances come from newInstance, since
 * onCreateView and returnResult read getArguments.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.AnalyticsWrapper;

/**
 * Fragment showing the "Level up" dialog.
 */
public class LevelUpDialogFragment extends DialogFragment {

    /**
     * The color, level and heart keys name both argument entries and result Intent extras; the
     * message and button keys are used only as arguments.
     */
    public static final String KEY_COLOR = "color";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_HEARTS_TOTAL = "hearts_total";
    public static final String KEY_HEARTS_IN_LEVEL = "hearts_in_level";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_BUTTON = "button";

    /**
     * Returns a new instance of this fragment.
     */
    public static LevelUpDialogFragment newInstance(int color, int newLevel, int heartsToNextLevel,
            int heartsInCurrentLevel, String message, String buttonText) {
        LevelUpDialogFragment f = new LevelUpDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_COLOR, color);
        args.putInt(KEY_LEVEL, newLevel);
        // heartsToNextLevel is stored under KEY_HEARTS_TOTAL and returned under the same key.
        args.putInt(KEY_HEARTS_TOTAL, heartsToNextLevel);
        args.putInt(KEY_HEARTS_IN_LEVEL, heartsInCurrentLevel);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_BUTTON, buttonText);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it must be in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.Theme_Dialog_Animated_ZoomCenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_levelup_dialog, container, false);

        int bgColor = AccentColorSettingsHelper.getAccentColor(getActivity());
        root.setBackgroundColor(bgColor);

        // A null message or button text keeps the text from the layout.
        String message = getArguments().getString(KEY_MESSAGE);
        if (message != null) {
            TextView heartCollectedTextView = (TextView) root
                    .findViewById(R.id.hearts_collected);
            heartCollectedTextView.setText(message);
        }

        TextView iAmAwesomeTextView = (TextView) root
                .findViewById(R.id.levelup_button);
        String buttonText = getArguments().getString(KEY_BUTTON);
        if (buttonText != null) {
            iAmAwesomeTextView.setText(buttonText);
        }
        iAmAwesomeTextView.setTextColor(bgColor);

        iAmAwesomeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not trigger onCancel, so the button path and the cancel path each
                // report the result exactly once.
                returnResult();
                AnalyticsWrapper.sendLevelUpViewIAmAwesomeClicked();
                dismiss();
            }
        });

        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // onCancel covers closing without the button, such as the back key, and reports the same
        // result as the button.
        super.onCancel(dialog);
        returnResult();
        AnalyticsWrapper.sendLevelUpViewOnBackPressed();
    }

    private void returnResult() {
        // Without a target fragment nothing is reported. The target's onActivityResult is called
        // directly, with the target request code and the four argument values.
        Fragment caller = getTargetFragment();
        if (caller != null) {
            Intent intent = new Intent();
            intent.putExtra(KEY_COLOR, getArguments().getInt(KEY_COLOR));
            intent.putExtra(KEY_LEVEL, getArguments().getInt(KEY_LEVEL));
            intent.putExtra(KEY_HEARTS_TOTAL, getArguments().getInt(KEY_HEARTS_TOTAL));
            intent.putExtra(KEY_HEARTS_IN_LEVEL, getArguments().getInt(KEY_HEARTS_IN_LEVEL));
            caller.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
}
