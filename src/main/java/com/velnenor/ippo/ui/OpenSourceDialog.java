/*
 * Shows a cancelable dialog with the open-source license text, rendered from HTML with clickable
 * web links, and a close button that dismisses it.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.velnenor.ippo.R;

public class OpenSourceDialog extends DialogFragment {
    public static final String TAG = "oss_dialog";

    /**
     * Takes no arguments; the dialog is built entirely in onCreateDialog.
     */
    public static OpenSourceDialog newInstance() {
        return new OpenSourceDialog();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        // Inflated with a null parent because the builder's setView supplies the container.
        View view = activity.getLayoutInflater().inflate(R.layout.open_source_dialog, null);
        dialog.setView(view);

        dialog.setCancelable(true);

        TextView textView = (TextView) view.findViewById(R.id.info);
        // The mask applies to the text set after it: its web addresses become links, clickable
        // through LinkMovementMethod.
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        textView.setText(Html.fromHtml(getActivity().getResources()
                .getString(R.string.license_text)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() closes through the DialogFragment, so the fragment is removed along
                // with the dialog.
                dismiss();
            }
        });

        return dialog.create();
    }
}
