/*
 * Builds the About screen. Two rows open the terms dialog and the open-source licenses dialog, the
 * divider image is tinted gray, and a sliding close button pops the back stack.
 */
package com.velnenor.ippo.ui;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.ippo.R;

/**
 * The About fragment.
 */
public class AboutFragment extends Fragment{
    public static final String TAG = "about_fragment";

    public static Fragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.about_view, container, false);
        final View policy = view.findViewById(R.id.policy);

        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getFragmentManager() is the manager this fragment is attached to, so the dialog
                // shows over the same activity.
                TermsDialog.newInstance().show(getFragmentManager(), TermsDialog.TAG);
            }
        });

        View licenses = view.findViewById(R.id.licenses);
        licenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenSourceDialog.newInstance().show(getFragmentManager(), OpenSourceDialog.TAG);
            }
        });

        ImageView dividerImage = (ImageView) view.findViewById(R.id.item_divider);
        // MULTIPLY tints the image's pixels by the gray color instead of replacing them.
        dividerImage.setColorFilter(getResources().getColor(R.color.gray_regular_color), PorterDuff.Mode.MULTIPLY);

        // Intercept touch events so we don't react to touches outside the dialog content.
        view.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }
        );

        SlidingButton button = (SlidingButton) view.findViewById(R.id.sliding_button);
        button.setText(R.string.button_close);
        button.setTextColorRes(android.R.color.white);
        button.setBackgroundColorRes(R.color.initial_color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing works by popping the top back stack entry, so it removes this screen
                // only when it was added with a back stack transaction.
                getFragmentManager().popBackStack();
            }
        });
        button.show();

        return view;
    }
}
