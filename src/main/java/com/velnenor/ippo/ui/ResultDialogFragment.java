/*
 * Shows a dialog after a workout with the running time and the total time from its arguments, all
 * in the user's accent colour. A web view shows a gif as a full-cover background; it stays hidden
 * until its page finishes loading, and then it and two decor views appear. The sliding button
 * dismisses the dialog, and onDismiss hides the button and reports RESULT_OK to the target
 * fragment, if one is set.
 */
package com.velnenor.ippo.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.ippo.R;
import com.velnenor.ippo.util.FormatUtils;

import java.io.File;

public class ResultDialogFragment extends DialogFragment {
    private WebView mWebView;
    private View mDecorTop;
    private View mDecorBottom;
    private SlidingButton mButton;

    public static final String KEY_CALORIES = "calories";
    public static final String KEY_RUNNING_TIME = "running_time";
    public static final String KEY_TOTAL_TIME = "total_time";

    /**
     * A template for String.format: %s takes the image URL, and each %% becomes a literal percent
     * sign in the CSS.
     */
    private static final String HTML_START =
        "<!DOCTYPE html>" +
            "<html>" +
            " <head>" +
            "<style>" +
            "html {" +
            "background: url('%s') no-repeat center center;" +
            "background-attachment: fixed;" +
            "-webkit-background-size: cover;" +
            "background-size: cover;" +
            "height:100%%;" +
            "min-height:100%%;" +
            "} " +
            "body{min-height:100%%;}" +
            "</head>" +
            "<body></body>" +
            "</html>";

    /**
     * The times are read back from the arguments in onCreateView, so the dialog shows them again
     * when it is recreated.
     */
    public static ResultDialogFragment newInstance(long calories, long runningTime,
            long totalTime) {
        ResultDialogFragment f = new ResultDialogFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_CALORIES, calories);
        args.putLong(KEY_RUNNING_TIME, runningTime);
        args.putLong(KEY_TOTAL_TIME, totalTime);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog_Animated_ZoomCenter);
    }

    private String getHtml(String url) {
        return String.format(HTML_START, url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.result_view, container, false);

        // One accent colour is used for the background, the mask tint, the web view background and
        // the button.
        int accentColor = AccentColorSettingsHelper.getAccentColor(getActivity());
        view.setBackgroundColor(accentColor);

        ImageView mask = (ImageView) view.findViewById(R.id.mask);
        mask.getDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);

        TextView runningTime = (TextView) view.findViewById(R.id.result_running_time);
        runningTime.setText(FormatUtils.timeToHMMSSwithHoursOptional(getArguments().getLong(
                KEY_RUNNING_TIME)));
        TextView totalTime = (TextView) view.findViewById(R.id.result_total_time);
        totalTime.setText(FormatUtils.timeToHMMSSwithHoursOptional(getArguments().getLong(
                KEY_TOTAL_TIME)));

        mDecorTop = view.findViewById(R.id.decor_top);
        mDecorBottom = view.findViewById(R.id.decor_bottom);
        mWebView = (WebView) view.findViewById(R.id.webview);

        // History, form data, the cache and a no-cache mode together make the web view read the
        // image again each time, so a replaced gif file is not shown from the cache.
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Hidden until onPageFinished, so only the accent background shows while the page loads.
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setBackgroundColor(accentColor);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                mWebView.setVisibility(View.VISIBLE);
                mDecorTop.setVisibility(View.VISIBLE);
                mDecorBottom.setVisibility(View.VISIBLE);
            }
        });

        // Called after the client is set, so the load's onPageFinished reaches the listener above.
        startImageUrlRequest();

        mButton = (SlidingButton) view.findViewById(R.id.sliding_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mButton.setTextColor(accentColor);
        mButton.setText(R.string.result_done);
        mButton.setBackgroundColor(getResources().getColor(android.R.color.white));
        mButton.setMaskColor(accentColor);
        mButton.setRippleColor(accentColor);
        // The button is set up fully before show, so it appears already in the accent colours.
        mButton.show();

        return view;
    }

    private void startImageUrlRequest() {
        // Set default to local asset
        String url = "file:///android_asset/giphy.gif";
        File giphyFile = new File(getActivity().getFilesDir(), "giphy.gif");
        // A gif in the app's files directory is used in place of the bundled asset when it exists.
        if (giphyFile.exists()) {
            url = "file://" + giphyFile.getAbsolutePath();
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            // Nothing to do if the activity is gone
            return;
        }
        // The base URL is null; the image is only referenced by the file URL inside the generated
        // HTML.
        mWebView.loadDataWithBaseURL(null, getHtml(url), "text/html", "UTF-8", null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // mButton is set only in onCreateView, so this relies on the view having been created.
        mButton.hide();
        Fragment fragment = getTargetFragment();
        Intent intent = new Intent();
        if (fragment != null) {
            // The target gets its request code and an empty intent; with no target fragment
            // nothing is reported.
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
}
