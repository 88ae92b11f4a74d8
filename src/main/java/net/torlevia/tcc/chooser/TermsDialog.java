/*
 * Full-screen dialog that shows the app's terms page in a WebView with Agree and Cancel actions.
 * Agree records that first login is done and notifies the listener, while Cancel only closes. When
 * the main page fails to load, TermsWebViewClient swaps in a local asset page and hides Agree. A
 * swipe-to-refresh reloads the terms and brings Agree back only when a network is available.
 * Unlike the other dialogs in this package, it does not show itself; callers call show(), which
 * first scrolls to the top.
 */
package net.torlevia.tcc.chooser;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.torlevia.tcc.R;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.OnItemActionListener;
import net.torlevia.tcc.views.MyTextView;

public class TermsDialog extends Dialog {

    private NestedScrollView scrollView;
    private WebView webView;
    private MyTextView agreeButton;
    private MyTextView cancelButton;
    private SwipeRefreshLayout refreshLayout;

    public TermsDialog(Context context, final OnItemActionListener listener) {

        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_terms_condition);
        // The back button cannot close it, so the only ways out are the two buttons.
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        scrollView = findViewById(R.id.scrollview);
        webView = findViewById(R.id.webView);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        webView.setWebViewClient(new TermsWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();
        // Zoom works by pinch only: built-in controls are on but the on-screen buttons are off.
        // Overview mode zooms out so the page width fits the screen.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);

        cancelButton = findViewById(R.id.btnCancel);
        agreeButton = findViewById(R.id.btnAgree);

        webView.loadUrl("https://vendor.example/doc/app/app-terms.html");

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first-login flag is written before the listener runs, so anything the
                // listener triggers already sees it cleared.
                AppPreferences.setFirstLogin(getContext(), false);
                listener.onItemAction("", 0, null);
                dismiss();
            }
        });


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.loadUrl("https://vendor.example/doc/app/app-terms.html");
                // This check runs right after loadUrl starts, so Agree can reappear even if the
                // reload later fails; onReceivedError then hides it again.
                if(isNetworkAvailable(context))
                    agreeButton.setVisibility(View.VISIBLE);

            }
        });

    }

    private class TermsWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The refresh spinner is cleared both on start and on finish, so it goes away as soon
            // as a load begins.
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            refreshLayout.setRefreshing(false);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView webView, int errorCode,
                                    String description, String failingUrl) {
            // Which asset page loads depends on connectivity at the moment of failure: offline
            // gets the no-internet page, otherwise the generic error page. Agree is hidden so
            // terms that failed to load cannot be accepted.
            if (!isNetworkAvailable(getContext())) {
                webView.loadUrl("file:///android_asset/html/webview_no_internet.html");
            } else {
                webView.loadUrl("file:///android_asset/html/webview_error.html");
            }
            agreeButton.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every link tapped in the page is handed to an external app, and returning true keeps
            // the WebView from loading it. With no app to handle the link, the tap only logs a
            // stack trace.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * On API 23 and up the WebView calls this overload. It forwards main-frame errors to the
         * older one so both share the same handling.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
            // Failures of images, scripts or other subresources are ignored, so one broken asset
            // does not replace the whole page.
            if (!req.isForMainFrame()) {
                return;
            }
            agreeButton.setVisibility(View.GONE);
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(webView, rerr.getErrorCode(),
                    rerr.getDescription().toString(), req.getUrl().toString());
        }
    }

    /**
     * Asks ConnectivityManager for the active network; the result is true only when one exists and
     * reports itself connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void show() {
        // Scrolls back to the top on every show, since the same instance can be shown again after
        // a dismiss.
        scrollView.fullScroll(View.FOCUS_UP);
        super.show();
    }
}
