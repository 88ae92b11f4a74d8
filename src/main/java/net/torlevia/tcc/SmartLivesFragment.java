/*
 * Hosts a WebView that loads the URL passed in the fragment arguments, or a main-page URL from
 * resources when none is given. It shows a progress bar while a page loads. When a page finishes,
 * it fills the name, email and contact fields from the stored user profile. The inner client
 * routes clicked links: custom schemes and non-web links go to system intents, some hosts open a
 * new instance of this fragment on the back stack, and other web links open a separate WebView
 * activity. Page scripts can call back through a JavaScript bridge named MyApp to resize the view
 * or go back. The host activity must implement AlertDialogHost, which is checked on attach.
 */
package net.torlevia.tcc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.net.URLEncoder;

import net.torlevia.tcc.model.Person;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

public class SmartLivesFragment extends Fragment {

    private static final String TAG = SmartLivesFragment.class.getName();

    /**
     * Argument key for the URL to load. In onCreateView, a blank or missing value falls back to
     * the main-page string resource.
     */
    public static final String ARG_URL = "net.torlevia.tcc.SmartLivesFragment.ARG_URL";

    /**
     * Assigned from the host activity in onAttach. It is used for error dialogs and to select the
     * navigation item on resume.
     */
    AlertDialogHost callback;

    /**
     * Both views are assigned in onCreateView and are used by the web client and by the bridge
     * methods.
     */
    WebView webView;
    ProgressBar progressBar;

    /**
     * Kept non-static so it can reach the fragment's views, strings, activity and callback.
     */
    private class SmartLivesWebViewClient extends WebViewClient {

        /**
         * Newer error callback. It ignores failures of subresources such as images or scripts, so
         * only a failing main page leads to the error page, and then delegates to the legacy
         * overload.
         */
        @Override
        @SuppressWarnings("deprecation")
        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) {
                return;
            }
            this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                    request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with a bundled asset error page, whatever the error code.
            view.loadUrl("file:///android_asset/html/webview_error.html");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hidden again in onPageFinished, so it stays visible from the start of each load to
            // its end.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logDebug(TAG, "onPageFinished");
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

            // Without an attached activity the stored profile can't be read, so the autofill step
            // is skipped.
            if (getActivity() == null) {
                return;
            }

            UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
            if (userProfile != null && userProfile.getResident() != null) {
                // Empty defaults keep the script well formed when the resident has no person
                // details.
                String name = "";
                String contact = "";
                String email = "";
                Person details = userProfile.getResident().getPersonDetails();
                if (details != null) {
                    // defaultString turns a missing part into an empty string and trim drops the
                    // joining space, e.g. first name "Ann" with no last name gives "Ann" rather
                    // than "Ann ".
                    name = (org.apache.commons.lang3.StringUtils.defaultString(details.getFirstName()) + " " + org.apache.commons.lang3.StringUtils.defaultString(details.getLastName())).trim();
                    contact = details.getMobileNumber().getNumberWithCountryCode();
                    email = details.getEmailAddress();
                }
                // Each assignment is guarded by an element lookup, so pages without these fields
                // are left unchanged. Values are escaped because they sit inside single-quoted
                // literals.
                String script = "if (document.getElementById('name')) { document.getElementById('name').value = '" + escapeJs(name)
                        + "';}" +
                        " if (document.getElementById('email')) { document.getElementById('email').value = '" + escapeJs(email)
                        + "';}" +
                        " if (document.getElementById('contact')) { document.getElementById('contact').value = '" + escapeJs(contact)
                        + "';}";

                // evaluateJavascript exists from KitKat on. Older versions run the same script as
                // a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(script, null);
                } else {
                    view.loadUrl("javascript: " + script);
                }
            }
        }

        /**
         * Each branch sets the result to true. Returning true tells the WebView that the app has
         * handled the URL, so a clicked link is never loaded in place by the WebView itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            DebugLog.logDebug(TAG, "URL : " + url);
            // When offline, the clicked link is dropped and the main-page URL is loaded instead.
            if (!isNetworkAvailable()) {
                webView.loadUrl(getString(R.string.smart_lives_main_url));
                result = true;
            } else {
                // The listed custom schemes, and any URL that starts with neither "http" (which
                // also covers https) nor "grab", are handed to the system as a view intent. A
                // failed launch shows an error dialog instead of propagating.
                if (url.startsWith("corals:") || url.startsWith("glades:") || url.startsWith("jalletia:")
                        || (!url.startsWith("http") && !url.startsWith("grab"))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        callback.showAlertDialog(getString(R.string.error), getString(R.string.view_details_error),
                                false, getString(R.string.ok), null, null, null);
                    }
                    result = true;
                } else if (url.startsWith("tel:")) {
                    try {
                        // A dial intent opens the dialer with the number filled in; it does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        callback.showAlertDialog(getString(R.string.error), getString(R.string.call_error), false,
                                getString(R.string.ok), null, null, null);
                    }
                    result = true;
                } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(Uri.parse(url).getHost()) && Uri.parse(url)
                        .getHost().contains("whatsapp.com")) {
                    PackageManager manager = getActivity().getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setPackage("com.whatsapp");
                    if (intent.resolveActivity(manager) != null) {
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        try {
                            // The market: scheme needs a store app to handle it. If none is
                            // present, ActivityNotFoundException falls back to the web listing.
                            i.setData(Uri.parse("market://details?id=" + "com.whatsapp"));
                            startActivity(i);
                        } catch (ActivityNotFoundException e1) {
                            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.whatsapp"));
                            startActivity(i);
                        }
                    }
                    result = true;
                } else if (url.startsWith("https://shoppercliq") || url.startsWith(getString(R.string.url_jalletia))) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container,
                            SmartLivesFragment.newInstance(url), SmartLivesFragment.class.getName());
                    fragmentTransaction.addToBackStack(SmartLivesFragment.class.getName());
                    fragmentTransaction.commitAllowingStateLoss();
                    result = true;
                } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(Uri.parse(url).getHost()) && Uri.parse(url).getHost()
                        .equals("www.condo-site.example")) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container, SmartLivesFragment.newInstance(url),
                            SmartLivesFragment.class.getName());
                    fragmentTransaction.addToBackStack(SmartLivesFragment.class.getName());
                    fragmentTransaction.commit();
                    result = true;
                } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(url) && url.startsWith("grab")) {
                    // getPackageInfo throws NameNotFoundException when the named package isn't
                    // installed, which moves control to the web-link fallback below.
                    try {
                        getActivity().getPackageManager()
                                .getPackageInfo("com.grabtaxi.passenger", PackageManager.GET_ACTIVITIES);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            String encodeData = URLEncoder.encode(url, "UTF-8");
                            String query = Uri.parse(url).getQueryParameter("sourceID");
                            String appLink = "https://grabtaxi.onelink.me/ONELINK_ID?pid=" + query + "&af_dp="
                                    + encodeData;

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(appLink));
                            startActivity(intent);
                        } catch (Exception k) {
                            k.printStackTrace();
                        }
                    }
                    result = true;
                } else {
                    // Any other web link opens in a separate WebView activity with an empty title
                    // and a fade transition.
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", "");
                    intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", url);
                    startActivity(intent);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Stores the URL in the arguments bundle, which survives re-creation of the fragment, and
     * onCreateView reads it back from there.
     */
    public static SmartLivesFragment newInstance(String url) {
        SmartLivesFragment fragment = new SmartLivesFragment();

        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * True only when an active network reports connected or connecting. A missing
     * ConnectivityManager or no active network counts as offline.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            result = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        }

        return result;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // aren't doubled again, e.g. O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Bridge calls arrive on a WebView background thread, so the layout change is posted to the UI
     * thread. The width is set to the full screen width, and the height is multiplied by screen
     * density, e.g. 300 at density 2.0 gives 600 px.
     */
    @JavascriptInterface
    public void resize(final float height) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                DebugLog.logDebug(SmartLivesFragment.class.getName(), "resize : " + height);
                webView.setLayoutParams(new FrameLayout.LayoutParams(
                        getResources().getDisplayMetrics().widthPixels, (int) (height * getResources().getDisplayMetrics().density)));
            }
        });
    }

    /**
     * Lets page script trigger the activity's back handling, posted to the UI thread for the same
     * reason as resize.
     */
    @JavascriptInterface
    public void goBack() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Fails fast with a ClassCastException when the host doesn't implement AlertDialogHost,
     * because callback is later used without null checks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (AlertDialogHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_lives, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        webView = (WebView) view.findViewById(R.id.webView);
        webView.requestFocus(View.FOCUS_DOWN);

        webView.setWebViewClient(new SmartLivesWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Exposes this fragment's @JavascriptInterface methods to page scripts under the global
        // name MyApp.
        webView.addJavascriptInterface(this, "MyApp");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The arguments are expected to have been set through newInstance.
        String url = getArguments().getString(ARG_URL);
        if (org.apache.commons.lang3.StringUtils.isBlank(url)) {
            url = getString(R.string.smart_lives_main_url);
        }
        webView.loadUrl(url);

        return view;
    }

    @Override
    public void onPause() {
        DebugLog.logDebug(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug(TAG, "onResume");

        // Selects navigation item 3 in the host each time this screen resumes.
        callback.setNavigationItem(3);

        // Reports this screen to analytics on every resume, not only on first display.
        TccApplication.getInstance().getAnalytics().setCurrentScreen(getActivity(), getString(R.string.menu_jalletia),
                getString(R.string.menu_jalletia));
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop");
        super.onStop();
    }
}
