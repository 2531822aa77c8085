/*
 * Builds the terms dialog as a DialogFragment: an AlertDialog whose custom view holds a close
 * button and a terms text. The text is HTML produced by inserting the personal-data label into the
 * terms string. Links inside it are clickable. A tap that leaves the personal-data label selected
 * opens a second dialog with the personal-data layout.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnenor.ippo.R;

/**
 * Shows the terms and allows the user to close them.
 */
public class TermsDialog extends DialogFragment {

    public static final String TAG = "terms_dialog";

    /**
     * @return A terms dialog instance.
     */
    public static TermsDialog newInstance() {

        return new TermsDialog();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final Activity activity = getActivity();

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        // The parent is null because the builder attaches the view itself when the dialog is
        // created.
        View view = activity.getLayoutInflater().inflate(R.layout.terms_dialog, null);
        dialog.setView(view);
        // Besides the close button, Back or a touch outside also dismisses the dialog.
        dialog.setCancelable(true);

        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        final TextView termsPolicyView = (TextView) view.findViewById(R.id.intro_tos);
        // LinkMovementMethod makes links in the HTML respond to taps. Pressing a link selects its
        // text, and the click handler below relies on that selection.
        termsPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
        final CharSequence personalDataStr = getText(R.string.personal_data);

        // The label becomes the format argument of the terms string, so the text contains it
        // exactly and the click handler can compare against it.
        termsPolicyView.setText(Html.fromHtml(getString(
                R.string.intro_end_tos, personalDataStr)));
        termsPolicyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // getSelectionStart is -1 when nothing is selected, so a tap outside any link does
                // nothing.
                if (termsPolicyView.getSelectionStart() >= 0) {
                    CharSequence selected = termsPolicyView.getText().subSequence(
                            termsPolicyView.getSelectionStart(),
                            termsPolicyView.getSelectionEnd());

                    // Only a selection whose characters equal the personal-data label opens the
                    // second dialog. Any other selected link falls through to its normal handling.
                    if (TextUtils.equals(selected, personalDataStr)) {
                        View personalDataView = LayoutInflater.from(getActivity()).inflate(
                                R.layout.personal_data_dlg, null);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.personal_data)
                                .setView(personalDataView)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }
            }
        });

        return dialog.create();
    }

}
