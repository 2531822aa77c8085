/*
 * Supplies a six-page introduction pager whose pages are fragments built from a position number.
 * The adapter hands each position to PageFragment, which keeps it in its arguments, inflates the
 * matching layout, starts any endless scale animations for that page and tags the root view with a
 * ViewHolder. Animations started for a view are tracked per fragment and cancelled when that view
 * is destroyed. The last page holds the terms: tapping the personal-data link opens a dialog, the
 * disagree text closes the activity, and the holder's main-button action records acceptance, opens
 * the launcher and closes the intro.
 */
package com.velnenor.ippo.ui;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import androidx.legacy.app.FragmentPagerAdapter;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.velnenor.ippo.LauncherActivity;
import com.velnenor.ippo.R;
import com.velnenor.ippo.workout.util.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps positions 0 to 5 to fresh PageFragment instances; the fragment, not the adapter, decides
 * what each page shows.
 */
public class IntroPageAdapter extends FragmentPagerAdapter {

    public IntroPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Only builds the fragment; the layout for the position is chosen later in onCreateView
        // from the stored argument.
        return PageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Must match the cases in PageFragment.onCreateView: positions 0 to 5 each have a layout,
        // and any other number throws there.
        return 6;
    }

    /**
     * Per-page handle stored as the root view's tag, so code holding only the page's View can
     * reach its position and main-button action through getTag.
     */
    public static class ViewHolder {
        private final int mPos;

        public ViewHolder(int pos) {
            mPos = pos;
        }

        /**
         * Pages without an action keep this no-op; TermsViewHolder overrides it to run the
         * acceptance listener.
         */
        public void onMainButtonClicked() {
            // Do nothing by default
        }

        public int getPos() {
            return mPos;
        }
    }

    public static class PageFragment extends Fragment {

        /**
         * The endless animations of this page's view, cancelled with it.
         */
        private final List<AnimatorSet> mAnimations = new ArrayList<AnimatorSet>();

        /**
         * Keeping the position in the arguments under "tag", rather than in a field, lets a
         * fragment recreated from saved state still know which page to build.
         */
        public static Fragment newInstance(int position) {
            PageFragment f = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("tag", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The same value also goes into the ViewHolder, so a holder's getPos equals the pager
            // position.
            int tag = getArguments().getInt("tag");

            ViewGroup rootView;
            ViewHolder vh;

            switch (tag) {
                case 0:
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro_page_1, container, false);
                    vh = getDefaultViewHolder(rootView, tag);
                    break;
                case 1:
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro_page_2, container, false);
                    vh = setupSecondPage(rootView, tag);
                    break;
                case 2:
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro_page_3, container, false);
                    vh = setupThirdPage(rootView, tag);
                    break;
                case 3:
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro_page_4, container, false);
                    vh = setupFourthPage(rootView, tag);
                    break;
                case 4:
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro_page_5, container, false);
                    vh = getDefaultViewHolder(rootView, tag);
                    break;
                case 5:
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro_fragment_privacy_policy, container, false);
                    vh = setupTermsPage(rootView, tag);
                    break;
                // Reached only if a fragment was created with a position outside 0 to 5, for
                // example if getCount grew without a matching case here.
                default:
                    throw new IllegalStateException("Invalid page number: " + tag);
            }

            // Set after the switch so every page, animated or not, carries a holder.
            rootView.setTag(vh);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // A fragment can outlive its view and get a new one from onCreateView, which starts
            // fresh animations; cancelling and clearing here stops old sets running on a discarded
            // view and keeps them from piling up in the list.
            for (AnimatorSet as : mAnimations) {
                as.cancel();
            }
            mAnimations.clear();
        }

        /**
         * The root is unused; pages 0 and 4 have no animation and no action.
         */
        private ViewHolder getDefaultViewHolder(View root, int pos) {
            return new ViewHolder(pos);
        }

        private ViewHolder setupSecondPage(View root, int pos) {
            // Starts when the pager builds the page, which can happen before the page is shown. It
            // repeats until the page's view is destroyed.
            AnimatorSet as = addAnimations2(root.findViewById(R.id.timer));

            as.start();
            mAnimations.add(as);

            return new ViewHolder(pos);
        }

        /**
         * Both timers use the same 2000 ms cycle; the first set's 1000 ms delay applies once at
         * start, so the two beat half a cycle apart for as long as they repeat.
         */
        private ViewHolder setupThirdPage(View root, int pos) {
            AnimatorSet as1 = addAnimations3(root.findViewById(R.id.timer1));
            as1.setStartDelay(1000);
            as1.start();
            mAnimations.add(as1);

            AnimatorSet as2 = addAnimations3(root.findViewById(R.id.timer2));
            as2.start();
            mAnimations.add(as2);

            return new ViewHolder(pos);
        }

        /**
         * Like the second page, this animation starts when the view is built and is cancelled in
         * onDestroyView.
         */
        private ViewHolder setupFourthPage(View root, int pos) {
            AnimatorSet as = addAnimations4(root.findViewById(R.id.timer));

            as.start();
            mAnimations.add(as);

            return new ViewHolder(pos);
        }

        private ViewHolder setupTermsPage(View root, int pos) {
            final TextView mDisagreeView = (TextView) root.findViewById(R.id.intro_end_disagree);
            final TextView mTermsOfPolicyView = (TextView) root.findViewById(R.id.intro_tos);
            // LinkMovementMethod makes the HTML's link spans clickable and moves the selection
            // onto the touched link, which the click listener below reads.
            mTermsOfPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
            final CharSequence personalDataStr = getText(R.string.personal_data);
            // personalDataStr is kept in a final local so the click handler compares against the
            // same value that was formatted into the terms text.
            mTermsOfPolicyView.setText(Html.fromHtml(getString(R.string.intro_end_tos,
                    personalDataStr)));
            mTermsOfPolicyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative start means there is no selection, so the tap was not on a link
                    // and nothing happens.
                    if(mTermsOfPolicyView.getSelectionStart() >= 0) {
                        CharSequence selected = mTermsOfPolicyView.getText().subSequence(
                                mTermsOfPolicyView.getSelectionStart(),
                                mTermsOfPolicyView.getSelectionEnd());

                        // TextUtils.equals compares characters only, so the spans on the displayed
                        // text do not matter; a selection over any other link is ignored.
                        if(TextUtils.equals(selected, personalDataStr)) {
                            // Inflated with a null parent because the dialog supplies the
                            // container through setView.
                            View view = LayoutInflater.from(getActivity()).inflate(
                                    R.layout.personal_data_dlg, null);

                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.personal_data)
                                    .setView(view)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                }
            });

            SpannableString spanString = new SpannableString(mDisagreeView.getText());
            // The span runs from 0 to the full length with no flags, so all of the disagree text
            // is underlined.
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

            mDisagreeView.setText(spanString);
            mDisagreeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Declining only closes the hosting activity and stores nothing.
                    Activity activity = getActivity();
                    activity.finish();
                }
            });

            // This action runs only when something calls the holder's onMainButtonClicked; no view
            // on this page calls it directly.
            return new TermsViewHolder(pos, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    // The flag is stored before the launcher is started, so it is already false by
                    // the time that activity runs.
                    Settings.getInstance().setBool(activity, "show_intro", false);
                    PageFragment.this.startActivity(
                            new Intent(activity, LauncherActivity.class));
                    activity.finish();

                    // Sent in the background with an empty parameter map, after the activity has
                    // already been asked to finish.
                    ParseAnalytics.trackEventInBackground("privacyAndTosAccepted",
                            new HashMap<String, String>());
                }
            });
        }

        /**
         * Builds a repeating scale animation for the target view.
         */
        private static AnimatorSet addAnimations2(View target) {
            AnimatorSet as = new AnimatorSet();
            // Scale keyframes, shared by X and Y
            Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
            // Over 1500 ms the view reaches 1.2 at 300 ms, 1.0 at 600 ms, 1.2 at 900 ms and 0.9 at
            // 1200 ms, then returns to 1 at 1500 ms: a double beat with a small undershoot.
            Keyframe kf1 = Keyframe.ofFloat(.2f, 1.2f);
            Keyframe kf2 = Keyframe.ofFloat(.4f, 1.0f);
            Keyframe kf3 = Keyframe.ofFloat(.6f, 1.2f);
            Keyframe kf4 = Keyframe.ofFloat(.8f, .9f);
            Keyframe kf5 = Keyframe.ofFloat(1f, 1f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1,
                    kf2, kf3, kf4, kf5);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1,
                    kf2, kf3, kf4, kf5);

            ObjectAnimator xScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleX);
            ObjectAnimator yScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleY);

            xScale.setDuration(1500);
            yScale.setDuration(1500);

            // Each animator repeats forever, so the set never ends by itself; it stops only
            // through cancel in onDestroyView.
            xScale.setRepeatCount(ValueAnimator.INFINITE);
            yScale.setRepeatCount(ValueAnimator.INFINITE);

            // play().with() starts X and Y together so the scale stays uniform.
            as.play(xScale).with(yScale);
            return as;
        }

        private static AnimatorSet addAnimations3(View target) {
            // Over 2000 ms the view holds at 1 for the first 400 ms, reaches 1.1 at 600 ms, 1.0 at
            // 900 ms, 1.1 at 1100 ms and 1.0 at 1400 ms, then rests until the cycle restarts.
            AnimatorSet as = new AnimatorSet();
            // Scale keyframes, shared by X and Y
            Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
            Keyframe kf00 = Keyframe.ofFloat(.2f, 1f);
            Keyframe kf1 = Keyframe.ofFloat(.3f, 1.1f);
            Keyframe kf2 = Keyframe.ofFloat(.45f, 1.0f);
            Keyframe kf3 = Keyframe.ofFloat(.55f, 1.1f);
            Keyframe kf4 = Keyframe.ofFloat(.7f, 1f);
            Keyframe kf5 = Keyframe.ofFloat(1f, 1f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0,
                    kf00, kf1, kf2, kf3, kf4, kf5);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0,
                    kf00, kf1, kf2, kf3, kf4, kf5);

            ObjectAnimator xScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleX);
            ObjectAnimator yScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleY);

            xScale.setDuration(2000);
            yScale.setDuration(2000);

            xScale.setRepeatCount(ValueAnimator.INFINITE);
            yScale.setRepeatCount(ValueAnimator.INFINITE);

            as.play(xScale).with(yScale);
            return as;
        }

        private static AnimatorSet addAnimations4(View target) {
            // A shrink and return over 2500 ms: scale stays 1 for the first fifth of the fraction,
            // drops to 0.55 at 0.6 and is back to 1 at the end.
            AnimatorSet as = new AnimatorSet();
            // Scale keyframes, shared by X and Y
            Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
            Keyframe kf1 = Keyframe.ofFloat(0.2f, 1f);
            Keyframe kf2 = Keyframe.ofFloat(0.6f, 0.55f);
            Keyframe kf3 = Keyframe.ofFloat(1f, 1f);

            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1,
                    kf2, kf3);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1,
                    kf2, kf3);

            ObjectAnimator xScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleX);
            ObjectAnimator yScale = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleY);

            xScale.setDuration(2500);
            yScale.setDuration(2500);
            // The bounce interpolator remaps time so the fraction reaches 1 early and then falls
            // back several times; since any fraction between 0.2 and 1 gives a scale below 1, each
            // fall shows as a smaller shrink after the main one.
            xScale.setInterpolator(new BounceInterpolator());
            yScale.setInterpolator(new BounceInterpolator());

            xScale.setRepeatCount(ValueAnimator.INFINITE);
            yScale.setRepeatCount(ValueAnimator.INFINITE);

            as.play(xScale).with(yScale);
            return as;
        }

        /**
         * Holder for the terms page; its main-button action forwards to the acceptance listener.
         */
        private static class TermsViewHolder extends ViewHolder {
            private View.OnClickListener mClickListener;

            public TermsViewHolder(int pos, View.OnClickListener listener) {
                super(pos);
                mClickListener = listener;
            }

            @Override
            public void onMainButtonClicked() {
                if (mClickListener != null) {
                    // onClick receives null because no View triggered it; the listener built in
                    // setupTermsPage does not use its argument.
                    mClickListener.onClick(null);
                }
            }
        }
    }
}
