/*
 * Builds the terms screen from a layout and fills its text view with HTML that embeds the
 * personal-data string as a tappable link. The boolean argument set by newInstance picks one of
 * two modes. In the agree/disagree mode, agreeing stores a setting, starts LauncherActivity,
 * finishes the host and logs an analytics event, while disagreeing just finishes the host. In the
 * other mode only a close icon is shown, and it pops the host's fragment back stack.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.velnenor.ippo.LauncherActivity;
import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.Settings;

import java.util.HashMap;

/**
 * Fragment for showing the terms of policy.
 * Depending on its arguments it shows either agree/disagree buttons
 * or a close button.
 *
 */
public class TermsFragment extends Fragment {
    /**
     * Fragment Tag.
     */
    public static final String TAG = "terms";
    /**
     * Argument key indicating if the agree/disagree buttons should be shown.
     */
    private static final String KEY_SHOW = "key_show";
    /**
     * The ImageView for close button.
     */
    private ImageView mCloseView;
    /**
     * The view for terms of service text field.
     */
    private TextView mTermsOfPolicyView;
    /**
     * The view for Agree button.
     */
    private View mAcceptView;
    /**
     * The view for Disagree button.
     */
    private View mDisagreeView;

    /**
     * Create a new instance of TermsFragment.
     * @param showButtons Indicate if buttons should be shown or not.
     * @return a new instance of TermsFragment
     */
    public static Fragment newInstance(final boolean showButtons) {
        // The flag travels in the arguments bundle rather than a field, so the framework hands it
        // back when it recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW, showButtons);
        Fragment fragment = new TermsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        ViewGroup layout =
                (ViewGroup) inflater.inflate(
                        R.layout.intro_fragment_privacy_policy, container,
                        false);

        // If the key is absent the default is true, which selects the agree/disagree mode.
        final boolean showButtons = getArguments().getBoolean(KEY_SHOW, true);
        mAcceptView = layout.findViewById(R.id.intro_end_agree);
        // MULTIPLY blends the violet color into the existing background drawable, tinting the
        // agree button.
        mAcceptView.getBackground().setColorFilter(getResources().getColor(R.color.violet_regular_color),
                PorterDuff.Mode.MULTIPLY);
        mDisagreeView = layout.findViewById(R.id.intro_end_disagree);
        mCloseView =  (ImageView) layout.findViewById(R.id.close_button);
        mTermsOfPolicyView = (TextView) layout.findViewById(R.id.intro_tos);
        // LinkMovementMethod makes the HTML links respond to taps, and it moves the selection onto
        // the tapped link, which the click listener below reads.
        mTermsOfPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
        // The same CharSequence is inserted into the HTML and later compared with the selected
        // text, so the two stay in sync.
        final CharSequence personalDataStr = getText(R.string.personal_data);
        mTermsOfPolicyView.setText(Html.fromHtml(getString(R.string.intro_end_tos, personalDataStr)));

        mTermsOfPolicyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A selection start of -1 means nothing is selected, and the check keeps
                // subSequence from getting a negative index.
                if (mTermsOfPolicyView.getSelectionStart() >= 0) {
                    CharSequence selectedString = mTermsOfPolicyView.getText()
                            .subSequence(mTermsOfPolicyView.getSelectionStart(),
                                    mTermsOfPolicyView.getSelectionEnd());
                    // The dialog appears only when the selected text is exactly the personal-data
                    // string; a tap on any other link selects that link's text and shows nothing.
                    if (TextUtils.equals(selectedString, personalDataStr)) {
                        // There is no parent view because the AlertDialog supplies the container
                        // for the inflated layout.
                        View dlgView = LayoutInflater.from(getActivity()).inflate(
                                R.layout.personal_data_dlg, null);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.personal_data)
                                .setView(dlgView).setPositiveButton(android.R.string.ok, null).show();

                    }
                }

            }
        });

        if (!showButtons) {
            // INVISIBLE keeps the buttons' space in the layout, whereas the close icon in the
            // other mode uses GONE and takes no space.
            mAcceptView.setVisibility(View.INVISIBLE);
            mDisagreeView.setVisibility(View.INVISIBLE);
            mCloseView.setVisibility(View.VISIBLE);
            mCloseView.setColorFilter(getResources().getColor(R.color.stone_regular_color), PorterDuff.Mode.MULTIPLY);
            mCloseView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    fragmentManager.popBackStack();
                }
            });
        } else {
            mCloseView.setVisibility(View.GONE);
            mAcceptView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Activity activity = getActivity();
                    // The setting is written before the host is finished, while the activity
                    // reference is still usable for the call.
                    Settings.getInstance().setBool(activity, "show_intro", false);
                    Intent switchActivityIntent = new Intent(activity, LauncherActivity.class);
                    startActivity(switchActivityIntent);
                    activity.finish();
                    // The event is sent in the background with an empty parameter map, so
                    // finishing the activity does not wait for it.
                    ParseAnalytics.trackEventInBackground("privacyAndTosAccepted", new HashMap<String, String>());

                }
            });

            mDisagreeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Activity activity = getActivity();
                    // Closing the host without touching the setting leaves show_intro unchanged.
                    activity.finish();
                }
            });
        }
        return layout;
    }

}
