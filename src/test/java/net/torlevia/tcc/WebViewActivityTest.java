/*
 * Starts WebViewActivity with a title and a page URL in its intent and checks that the title
 * appears in tvTitle and the WebView was asked to load that URL.
 */
package net.torlevia.tcc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void opensTheGivenPageUnderItsTitle() {
        // The extras are keyed by full string names, so the activity reads them only under exactly
        // these keys.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", "Licences")
                .putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", "file:///android_asset/html/licenses.html");

        WebViewActivity activity = AppHost.start(WebViewActivity.class, intent);

        assertEquals("Licences", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        // Robolectric's WebView shadow records the last loaded URL without rendering the page.
        assertEquals("file:///android_asset/html/licenses.html",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
