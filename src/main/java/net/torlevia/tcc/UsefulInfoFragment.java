/*
 * Loads a web page, whose base URL is a string resource, into a WebView and sizes the WebView to
 * the page's content height. When a page finishes, the client runs a script that reports the body
 * height back to resize, which is exposed to the page as "MyApp"; resize then applies the new
 * height on the UI thread. The client shows the progress bar from page start to page finish, swaps
 * in a bundled error page on main-frame load errors, and sends links followed in the page to an
 * outside activity through ACTION_VIEW. The host activity must implement FragmentCallback for the
 * title and navigation state set in onResume.
 */
package net.torlevia.tcc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import net.torlevia.tcc.util.DebugLog;

/**
 * Shows the useful information page inside a WebView.
 */
public class UsefulInfoFragment extends Fragment {

    FragmentCallback callback;
    WebView webView;

    ProgressBar progressBar;

    /**
     * Get a new instance of the fragment.
     *
     * @return UsefulInfoFragment.
     */
    public static UsefulInfoFragment newInstance() {
        return new UsefulInfoFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // Fails fast with a readable message if the host activity cannot supply the toolbar
            // and navigation calls used in onResume.
            callback = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_useful_information, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        webView = (WebView) view.findViewById(R.id.webView);

        webView.setWebViewClient(new UsefulInfoWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Gives page scripts access to this fragment's @JavascriptInterface methods, here resize,
        // under the name MyApp, which onPageFinished calls.
        webView.addJavascriptInterface(this, "MyApp");

        WebSettings webSettings = webView.getSettings();
        // Needed both for the page's own scripts and for the resize call injected after each load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);

        // The ts value is the current time in millis, so each load asks for a distinct URL, in the
        // form base?ts=<millis>&viewFormat=EXTMAX.
        String url = getString(R.string.useful_info_url) + "?ts=" + Calendar.getInstance().getTimeInMillis();
        url += "&viewFormat=EXTMAX";

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        }

        // let parent views intercept touch events on the web view
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the host's toolbar, header and bottom navigation for this screen, with navigation
        // item 2 selected.
        callback.setBackVisible(true);
        callback.setTitle(getString(R.string.usefulInfo));
        callback.setNavigationVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);
    }

    /**
     * Set the webview height.
     *
     * @param height the page height reported by the page script
     */
    @JavascriptInterface
    public void resize(final float height) {

        // A script call can arrive after the fragment is detached; it is dropped then, because
        // there is no activity to run the layout change on.
        if (getActivity() == null) return;

        // JavaScript interface methods are called on a WebView background thread, so the layout
        // change is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                DebugLog.logDebug(UsefulInfoFragment.class.getName(), "resize : " + height);
                // Converts the reported CSS height to pixels with the screen density; for example,
                // 800 at density 2.0 gives 1600 pixels, and the cast drops any fraction. Width is
                // the full screen width in pixels.
                webView.setLayoutParams(new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) (height * getResources().getDisplayMetrics().density)));
            }
        });
    }

    /**
     * Web view client that shows the loading progress and opens links outside the web view.
     */
    private class UsefulInfoWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // The height is measured after load and returned asynchronously through MyApp.resize.
            webView.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Replaces the content with a bundled error page; loading it starts and finishes a page
         * again, so the progress bar and the resize call repeat for that page.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.loadUrl("file:///android_asset/html/webview_error.html");
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Forward main frame errors to the deprecated overload
            if (req.isForMainFrame()) {
                // Only main-frame failures are forwarded, so a failed image or script does not
                // replace the whole page.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // The check is case-sensitive and needs no dot, so any URL ending in "pdf" is
                // opened with the application/pdf type; every other URL is opened as a plain view
                // of its URI.
                if (url.endsWith("pdf")) {
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW); //ACTION_VIEW for whatever app
                    intent.setDataAndType(webpage, "application/pdf");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                // With no app to handle the link, it is only logged and the page stays as it was.
                DebugLog.logDebug(UsefulInfoFragment.class.getName(), "no app to open : " + url);
            }
            // Returning true keeps the WebView from loading the link itself, whether or not an
            // outside app opened it.
            return true;
        }
    }
}
