/*
 * Serves as the entry screen for a signed-in Parse user; when no user is signed in, it sends them
 * to LauncherActivity instead. For a signed-in user it sets up a navigation drawer and adds
 * StartFragment to the content area once. Most drawer items first pop the top back-stack entry and
 * close the drawer through closeAndPop, then put their own screen on top. The back-stack fragments
 * are the story and about screens, while the guide is shown as a dialog. Back closes an open
 * drawer before normal back handling. openDrawer lets other code open the drawer.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.velnenor.ippo.LauncherActivity;
import com.velnenor.ippo.R;

/**
 * Start activity of the app.
 */
public class StartActivity extends Activity {
    private static final String FRAGMENT_ID_CONTENT = StartActivity.class.getSimpleName();
    public static final String EXTRA_INTENT_PARAMETERS = "intentParameters";
    public static final String INTENT_PARAMETERS_WORKOUT = "workout";
    private DrawerLayout mDrawerLayout;
    private View mDrawerContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParseUser currentUser = ParseUser.getCurrentUser();

        // With no current user, the activity finishes without inflating a layout, so mDrawerLayout
        // stays null.
        if (currentUser == null) {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
        } else {
            setContentView(R.layout.start_activity);
            setUpDrawer();
            FragmentManager fm = getFragmentManager();
            // The fragment is looked up by tag so that recreating the activity reuses the retained
            // StartFragment instead of adding a second copy.
            Fragment fragment = fm.findFragmentByTag(StartFragment.class.getSimpleName());
            if (fragment == null) {
                fragment = StartFragment.newInstance();
                // Retaining keeps the same fragment instance across configuration changes.
                fragment.setRetainInstance(true);
                FragmentTransaction t = fm.beginTransaction();
                t.add(R.id.content, fragment,
                        StartFragment.class.getSimpleName());
                t.commit();
            }
        }
    }

    private void setUpDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerContent = findViewById(R.id.drawer_content);

        View ourStory = findViewById(R.id.drawer_story);
        View guide = findViewById(R.id.change_guide);
        View about = findViewById(R.id.drawer_about);
        View feedback = findViewById(R.id.drawer_feedback);

        ourStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops any story or about screen that is already showing, so selecting again
                // replaces it rather than stacking it. popBackStack is asynchronous and runs
                // before this transaction, because both are queued in order.
                closeAndPop();
                FragmentManager fm = getFragmentManager();
                Fragment f = OurStoryFragment.newInstance();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.content, f, "our_story");
                // Because it is on the back stack, Back removes the story screen and uncovers
                // StartFragment again.
                ft.addToBackStack("our_story");
                ft.commit();
            }
        });

        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndPop();
                FragmentManager fm = getFragmentManager();
                // The guide is a dialog fragment, so it is not added to the back stack.
                ChangeGuideFragment.newInstance(false).show(fm, "change_guide");
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndPop();
                FragmentManager fm = getFragmentManager();
                Fragment f = AboutFragment.newInstance();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.content, f, "about_fragment");
                ft.addToBackStack("about_fragment");
                ft.commit();
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mailto scheme with ACTION_SENDTO limits the chooser to email apps.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@fitness-team.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback (Fitness application)");
                startActivity(Intent.createChooser(emailIntent,
                        getString(R.string.send_email)));
                // Unlike the other items, feedback does not pop the back stack, so any open story
                // or about screen stays.
                mDrawerLayout.closeDrawer(mDrawerContent);
            }
        });

        TextView drawerTitle = (TextView) findViewById(R.id.logo);
        int color = AccentColorSettingsHelper.getAccentColor(this);
        String logoText = getResources().getString(R.string.drawer_title);
        Spannable logo = new SpannableString(logoText);
        // Colours indices 0–3 and then 5 to the end, leaving index 4 in the default colour. For
        // example, in a 9-character title, characters 0–3 and 5–8 are coloured. A title shorter
        // than 5 characters makes setSpan throw.
        logo.setSpan(new ForegroundColorSpan(color), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        logo.setSpan(new ForegroundColorSpan(color), 5, logo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        drawerTitle.setText(logo);

        // Consume clicks so they don't reach the views behind the drawer.
        mDrawerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An open drawer uses up the back press, so it closes before any fragment is popped or the
        // activity finishes.
        if (mDrawerLayout.isDrawerOpen(mDrawerContent)) {
            mDrawerLayout.closeDrawer(mDrawerContent);
        } else {
            super.onBackPressed();
        }
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mDrawerContent);
    }

    private void closeAndPop() {
        FragmentManager fm = getFragmentManager();
        // Only the most recent back-stack entry is removed. With an empty stack nothing is popped
        // and only the drawer closes.
        fm.popBackStack();
        mDrawerLayout.closeDrawer(mDrawerContent);
    }
}
