/*
 * Shows a static layout with one sliding button styled as a close button, in white text on the
 * initial color. Tapping that button pops the top entry of the fragment manager's back stack, so
 * the fragment leaves the screen that way only if it was added through a back-stack transaction.
 * newInstance takes no arguments.
 */
package com.velnenor.ippo.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.ippo.R;

public class OurStoryFragment extends Fragment {
    public static final String TAG = "our_story";

    public static Fragment newInstance() {
        return new OurStoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.our_story_view, container, false);
        final SlidingButton done = (SlidingButton) root.findViewById(R.id.sliding_button);
        done.setText(R.string.button_close);
        done.setTextColorRes(android.R.color.white);
        done.setBackgroundColorRes(R.color.initial_color);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        done.show();

        return root;
    }

}
