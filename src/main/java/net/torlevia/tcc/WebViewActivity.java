/*
 * Everything is set up in onCreate: it reads the title and URL extras, installs a WebViewClient,
 * turns on the page settings and then starts the load. The webView and progressBar fields are
 * shared by onCreate, the client's callbacks and onBackPressed. The client shows the progress bar
 * while a page loads and hides it when the page finishes. onBackPressed checks the web view's
 * history before it lets the screen close.
 */
package net.torlevia.tcc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one web page inside the app (help pages, forms, FAQ, licences), with the title and URL
 * passed as extras and a close button. A page that fails to load is replaced by the bundled error
 * page, or by the no-internet page when offline.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Callers must put extras under these exact keys; a missing title leaves the layout's text,
     * and a missing URL leaves the page blank.
     */
    public static final String ARG_TITLE = "net.torlevia.keppelapp.WebViewActivity.ARG_TITLE";
    public static final String ARG_URL = "net.torlevia.keppelapp.WebViewActivity.ARG_URL";

    WebView webView;
    ProgressBar progressBar;

    /**
     * True only when the connectivity service exists and its active network is connected or
     * connecting; onReceivedError uses this to choose which bundled page to show.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.webView);

        String title = getIntent().getStringExtra(ARG_TITLE);
        if (title != null) {
            titleView.setText(title);
        }

        // The client is set before loadUrl below, so the first page's start, finish and error
        // events reach it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // When the device is online the generic error page is shown, and when it is
                // offline the no-internet page is shown; either way the failed page is replaced by
                // a local asset.
                view.loadUrl(isNetworkAvailable() ? "file:///android_asset/html/webview_error.html"
                        : "file:///android_asset/html/webview_no_internet.html");
            }
        });
        WebSettings webSettings = webView.getSettings();
        // Scripts and DOM storage are on for pages that need them; overview mode and a wide
        // viewport fit the page to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        String url = getIntent().getStringExtra(ARG_URL);
        if (url != null) {
            webView.loadUrl(url);
        }

        ((ImageView) findViewById(R.id.ivClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button ends the screen at once, whatever the page history, unlike
                // Back.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the screen only at its first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
