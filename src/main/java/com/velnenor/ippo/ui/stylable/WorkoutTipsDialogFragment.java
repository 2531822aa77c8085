/*
 * Shows a one-time tip dialog with an icon and two texts, and records in Settings that the user
 * has acknowledged it. Callers build it through newInstance, which packs the tip id and resource
 * ids into the fragment arguments. onCreateView reads those arguments back to fill the layout.
 * Pressing the button stores true under the tip id, after which shouldShowTips returns false for
 * that id.
 */
package com.velnenor.ippo.ui.stylable;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.ui.SlidingButton;
import com.velnenor.ippo.workout.util.Settings;

public class WorkoutTipsDialogFragment extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreateView; the tip id stored under KEY_ID is also
     * used as the Settings key.
     */
    private static String KEY_ID = "id";
    private static String KEY_ICON = "icon";
    private static String KEY_TEXT = "text";
    private static String KEY_TEXT_SECOND = "text_second";


    /**
     * Kept empty and public so the system can recreate the fragment, which then gets its state
     * back from the arguments.
     */
    public WorkoutTipsDialogFragment() {
    }

    public static WorkoutTipsDialogFragment newInstance(String tipsId,
            int iconResId, int textResId, int secondaryTextResId) {
        WorkoutTipsDialogFragment fragment = new WorkoutTipsDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ID, tipsId);
        args.putInt(KEY_ICON, iconResId);
        args.putInt(KEY_TEXT, textResId);
        args.putInt(KEY_TEXT_SECOND, secondaryTextResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the dialog theme is in place before the dialog and its view are
        // created.
        setStyle(STYLE_NORMAL, R.style.Theme_Dialog_Tips);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_workout_tips_dialog, container, false);

        SlidingButton yesGotIt = (SlidingButton) view.findViewById(R.id.tips_got_it_button);
        yesGotIt.setText(R.string.workout_tips_got_it);
        yesGotIt.setTextColorRes(android.R.color.white);
        yesGotIt.setBackgroundColorRes(R.color.initial_color);
        yesGotIt.setRippleColor(getResources().getColor(R.color.tips_bg_color));
        yesGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkoutTipsDialogFragment.setTipsDisplayed
                        (v.getContext(), getArguments().getString(KEY_ID), true);
                // Dismisses even when the activity state has already been saved, where a plain
                // dismiss would throw.
                WorkoutTipsDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        yesGotIt.showNoAnimation();

        ImageView icon = (ImageView) view.findViewById(R.id.tips_icon);
        icon.setImageResource(getArguments().getInt(KEY_ICON));

        TextView tipsText = (TextView) view.findViewById(R.id.tips_text);
        tipsText.setText(getArguments().getInt(KEY_TEXT));

        TextView tipsSecondaryText = (TextView) view.findViewById(R.id.tips_secondary_text);
        tipsSecondaryText.setText(getArguments().getInt(KEY_TEXT_SECOND));

        return view;
    }

    public static boolean shouldShowTips(Context context, String id) {
        // Defaults to false, so a tip whose id has never been stored is shown.
        return !Settings.getInstance().getBool(context, id, false);
    }

    private static void setTipsDisplayed(Context context, String id, boolean displayed) {
        Settings.getInstance().setBool(context, id, displayed);

    }

}
