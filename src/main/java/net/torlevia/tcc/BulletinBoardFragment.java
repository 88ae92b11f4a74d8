/*
 * Shows one web page in a WebView, with a progress bar visible while a page loads, and sets the
 * host activity's shared header each time the fragment resumes. onAttach captures the host as a
 * FragmentCallback and onCreateView configures the WebView and starts the load. The nested
 * WebViewClient toggles the progress bar, swaps in a bundled error page when the main frame fails,
 * and hands every link the user follows to another app.
 */
package net.torlevia.tcc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class BulletinBoardFragment extends Fragment {

    WebView webView;
    ProgressBar progressBar;
    /**
     * Set in onAttach and used in onResume, which the lifecycle always runs after attach.
     */
    FragmentCallback callback;

    /**
     * Creates a new instance of this fragment
     *
     * @return BulletinBoardFragment
     */

    public static BulletinBoardFragment newInstance() {
        BulletinBoardFragment fragment = new BulletinBoardFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            // A host that does not implement FragmentCallback fails here at attach time, with a
            // message naming the activity, instead of later in onResume.
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bulletin_board, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new BulletinWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();

        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);


        // The current time in milliseconds is appended as the ts parameter, so each creation of
        // the view requests a URL that differs from the previous one.
        String url = getString(R.string.circular_url)+ "?ts="+Calendar.getInstance().getTimeInMillis()+"&viewFormat=EXTMAX";
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        }

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lets ancestor views go on intercepting touches; returning false leaves the event
                // to the WebView's own handling, so scrolling and zoom still work.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.circulars));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        // Marks item 2 in the host's navigation; the door screen marks item 1.
        callback.setNavigationItem(2);
    }

    private class BulletinWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with an HTML page bundled in the app's assets.
            view.loadUrl("file:///android_asset/html/webview_error.html");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urls) {
            // The method always returns true, so the WebView never follows a link itself; each URL
            // is handed to whatever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link; the page stays as it is.
            }
            return true;
        }

        /**
         * Newer platforms call this overload, which forwards main-frame errors to the older one
         * so both take the same error path.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources such as images are ignored, so one broken asset does not
            // replace the whole page with the error page.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }
    }
}
