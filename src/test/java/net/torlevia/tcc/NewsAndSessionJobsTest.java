/*
 * Covers two areas: news and the lifestyle portal reached from the home screen, and the
 * device-session check MainActivity runs after login. setUp resets the static consent flag and
 * starts a news server with articles. Each test then starts its own backend through startBackend,
 * which can add a configuration naming the news server. News tests log in, tap a page of the
 * lifestyle pager, answer the consent dialog and check the article list, the stored address and
 * the server's readers. Portal tests check the started intents and how the WebView handles links.
 * Session tests log in through logIn and follow the alert, the permission grants and the security
 * screen. tearDown clears both properties and stops the backend only when one is still running.
 */
package net.torlevia.tcc;

import static net.torlevia.tcc.FragmentHostTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.news.NewsHostFragment;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.views.EmailDialogFragment;
import net.torlevia.tcc.views.MessageDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import app.news.ui.ArticleDetailFragment;
import app.news.ui.ArticleListFragmentTest;
import retrofit2.Response;
import stubs.backend.BackendServer;
import stubs.news.NewsServer;

/**
 * News from the home screen's lifestyle pager (with the consent e-mail dialog), the lifestyle web
 * portal, and the device-session check MainActivity runs after log-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAndSessionJobsTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The logged-in account's e-mail address, which the consent dialog is expected to fill in and
     * the news server to receive.
     */
    private static final String ALICE_EMAIL = "alice@mail.example";

    private NewsServer news;
    private BackendServer backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // each test is a fresh app process: the app keeps whether it asked for the consent e-mail
        // in a static field
        Field promptShown = NewsHostFragment.class.getDeclaredField("promptShown");
        promptShown.setAccessible(true);
        promptShown.setBoolean(null, false);

        // The key has to equal the sphKey that startBackend writes into the configuration.
        news = NewsServer.start("key-1");
        ArticleListFragmentTest.addArticles(news);
    }

    @After
    public void tearDown() {
        System.clearProperty("tcc.backend");
        System.clearProperty("vakten.server");
        // Null when no backend was started or a test already stopped it.
        if (backend != null) backend.stop();
        news.stop();
    }

    /** The backend stand-in; with news, the condo's SPH_INTEGRATION_INFO names the news stand-in. */
    private void startBackend(boolean withNews) throws Exception {
        // Without news the default seed is used unchanged; with news, a modified copy goes to a
        // temporary file and the default seed file is left as it is.
        Path seed = BackendServer.defaultSeed();
        if (withNews) {
            // Adds a configuration with id 90, named SPH_INTEGRATION_INFO, whose value holds the
            // news URL, the key, the publications "bt" and "st" and a banner list with one image
            // URL.
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject value = new JsonObject();
            value.addProperty("sphUrl", news.url());
            value.addProperty("sphKey", "key-1");
            JsonArray publications = new JsonArray();
            publications.add("bt");
            publications.add("st");
            value.add("publications", publications);
            JsonObject banners = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(news.url() + "/banner-1.png");
            banners.add("list", list);
            value.add("btBanners", banners);
            JsonObject config = new JsonObject();
            config.addProperty("id", 90);
            config.addProperty("name", "SPH_INTEGRATION_INFO");
            config.add("value", value);
            // The seed has to have a systemConfigurations array; otherwise getAsJsonArray returns
            // null and the add throws.
            data.getAsJsonArray("systemConfigurations").add(config);
            seed = Files.createTempFile("seed", ".json");
            Files.write(seed, data.toString().getBytes(StandardCharsets.UTF_8));
        }
        backend = BackendServer.start(seed, null);
        System.setProperty("tcc.backend", backend.origin());
        System.setProperty("vakten.server", backend.origin());
    }

    private Fragment shown() {
        // Null when the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps page `page` of the home screen's lifestyle pager once it has `pages` pages. */
    private void tapLifestylePage(int pages, int page) throws Exception {
        // Waits for home and for exactly `pages` items, then scrolls so a view holder is bound for
        // `page`; findViewHolderForAdapterPosition returns null for an unbound position. For
        // example, tapLifestylePage(3, 1) waits for three pages and taps the second.
        await(() -> shown() instanceof HomeFragment);
        RecyclerView pager = shown().getView().findViewById(R.id.lifeStyleViewPager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == pages);
        pager.scrollToPosition(page);
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.img_bg_large).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Business Times page of the pager opens the news; the consent dialog comes first. */
    private EmailDialogFragment openBusinessTimes() throws Exception {
        activity = CondoJobsTest.loggedIn("alice", "alice-pass-1");
        // With news configured the pager has three pages, and the one at index 1 opens the news.
        tapLifestylePage(3, 1);
        await(() -> shown() instanceof NewsHostFragment);
        // The tag is the string from Class.toString, which starts with "class ", and it has to
        // match the tag the host shows the dialog under.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(EmailDialogFragment.class.toString()) != null);
        return (EmailDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(EmailDialogFragment.class.toString());
    }

    private RecyclerView articleList() {
        // The list's id comes from the news module's R, not the app's.
        return shown().getView().findViewById(app.news.R.id.listView);
    }

    @Test
    public void newsFromTheHomePagerSharesTheConsentedEmailAndOpensAnArticle() throws Exception {
        startBackend(true);
        EmailDialogFragment consent = openBusinessTimes();
        EditText email = consent.getView().findViewById(R.id.etEmailAddress);
        assertEquals(ALICE_EMAIL, email.getText().toString());
        consent.getView().findViewById(R.id.tvDialogOk).performClick();

        // first page: 10 articles with a banner after every third
        await(() -> articleList().getAdapter().getItemCount() == 13);
        assertEquals(ALICE_EMAIL, SecurePrefs.getSphAcknowledgeEmail(activity));
        // The news server recorded exactly the consented address as a reader.
        assertEquals(Collections.singleton(ALICE_EMAIL), news.readers());

        NewsHostFragment host = (NewsHostFragment) shown();
        // Position 0 is the first article, which the article-list test data heads "Headline 1".
        articleList().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> host.getChildFragmentManager().findFragmentById(R.id.frag_container) instanceof ArticleDetailFragment);
        ArticleDetailFragment detail = (ArticleDetailFragment) host.getChildFragmentManager().findFragmentById(R.id.frag_container);
        assertEquals("Headline 1", ((TextView) detail.getView().findViewById(app.news.R.id.title)).getText().toString());

        // the news screen's back closes the article first
        host.getView().findViewById(R.id.ivBack).performClick();
        // Back pops the child back stack to empty while NewsHostFragment stays in the container.
        assertEquals(0, host.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(shown() instanceof NewsHostFragment);
    }

    @Test
    public void consentIsAskedAgainForANewAddressAndAnInvalidOneIsRefused() throws Exception {
        startBackend(true);
        // A stored address that differs from the account's is cleared when the news opens, and
        // consent is asked again.
        SecurePrefs.saveSphAcknowledgeEmail(RuntimeEnvironment.getApplication(), "old@mail.example");
        EmailDialogFragment consent = openBusinessTimes();
        assertNull(SecurePrefs.getSphAcknowledgeEmail(activity));

        EditText email = consent.getView().findViewById(R.id.etEmailAddress);
        email.setText("alice-at-mail");
        // An address without "@" is refused: the field shows the error and the dialog stays added.
        consent.getView().findViewById(R.id.tvDialogOk).performClick();
        assertEquals(activity.getString(R.string.invalid_email), email.getError().toString());
        assertTrue(consent.isAdded());

        // declining loads the news without sharing an address
        consent.getView().findViewById(R.id.tvDialogNo).performClick();
        await(() -> articleList().getAdapter().getItemCount() == 13);
        assertNull(SecurePrefs.getSphAcknowledgeEmail(activity));
        // Declining stores no address and sends none to the news server.
        assertTrue(news.readers().isEmpty());
    }

    @Test
    public void lifestylePortalOpensFromHomeAndFillsTheResidentsDetails() throws Exception {
        startBackend(false);
        activity = CondoJobsTest.loggedIn("alice", "alice-pass-1");
        // without a news configuration the pager has the portal's page alone
        tapLifestylePage(1, 0);
        // The tap only records the start; AppHost.start below runs the activity with that same
        // intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartLivesActivity.class.getName(), started.getComponent().getClassName());

        SmartLivesActivity portal = AppHost.start(SmartLivesActivity.class, started);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = portal.findViewById(R.id.webView);
        assertEquals(portal.getString(R.string.smart_lives_main_url), shadowOf(web).getLastLoadedUrl());
        // The pager path opens the same menu index, 3, that the bottom bar passes as
        // ARG_MENU_INDEX.
        assertEquals(3, portal.menuIndex);

        // The page-finished callback is invoked by hand, since the shadow WebView loads nothing;
        // the script it evaluates must contain the resident's name, e-mail and phone in single
        // quotes.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'Alice Tan'") && script.contains("'" + ALICE_EMAIL + "'")
                && script.contains("'+6591234567'"));
    }

    @Test
    public void bottomBarOpensThePortalAndMoreOpensTheLicences() throws Exception {
        startBackend(false);
        activity = CondoJobsTest.loggedIn("alice", "alice-pass-1");
        activity.findViewById(R.id.btnSmartLife).performClick();
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartLivesActivity.class.getName(), portal.getComponent().getClassName());
        // The default of 0 means a missing extra fails this check instead of passing.
        assertEquals(3, portal.getIntExtra(SmartLivesActivity.ARG_MENU_INDEX, 0));

        activity.findViewById(R.id.btnMore).performClick();
        await(() -> shown() instanceof MoreFragment);
        shown().getView().findViewById(R.id.tvLicenses).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/html/licenses.html", page.getStringExtra(WebViewActivity.ARG_URL));
    }

    @Test
    public void portalLinksStayInThePortalOrOpenTheirScreens() throws Exception {
        startBackend(false);
        // The login only stores the profile; the portal is started directly, with no intent.
        CondoJobsTest.loggedIn("alice", "alice-pass-1");
        SmartLivesActivity portal = AppHost.start(SmartLivesActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = portal.findViewById(R.id.webView);

        // a page of the partner shop opens inside the portal, on its back stack
        String page = "https://shoppercliq.example/deals";
        // Returning true means the WebView does not load the page itself; instead a fragment on
        // the back stack loads it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, portal.getSupportFragmentManager().getBackStackEntryCount());
        WebView inner = portal.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.webView);
        assertEquals(page, shadowOf(inner).getLastLoadedUrl());

        // any other web page opens in the app's web viewer
        assertTrue(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "https://shop.example/offers"));
        Intent viewer = shadowOf(portal).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://shop.example/offers", viewer.getStringExtra(WebViewActivity.ARG_URL));
    }

    /**
     * Logs in as LoginFragment does once the form is sent and the keys are collected: the profile
     * is stored and MainActivity goes home.
     */
    private void logIn() throws Exception {
        activity = AppHost.start(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject json = new JsonObject();
        json.addProperty("username", "alice");
        json.addProperty("password", "alice-pass-1");
        json.addProperty("userTypeTag", "RESIDENT");
        json.addProperty("condoCode", "TCC");
        // Calls the login endpoint directly with resident credentials and condo code TCC, as the
        // form would.
        Response<UserProfile> result = ApiClient.create(APIService.class).login(json).execute();
        SecurePrefs.saveUserProfile(activity, result.body());
        // Login completes with first-login off, then goHome starts the session check.
        AppPreferences.setFirstLogin(activity, false);
        activity.goHome();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterLogInAnUnassociatedPhoneIsAssociatedAndGoesHome() throws Exception {
        startBackend(false);
        // granted at install (normal permissions); the others the user allows when the app asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        logIn();
        // The permission alert comes first, and dismissing it is what lets allowAll grant the
        // rest.
        FragmentHostTest.awaitInTime(() -> alertMessage() != null);
        activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName())
                .getView().findViewById(R.id.tvDialogOk).performClick();
        AppHost.allowAll(activity);

        // the session check finds this phone unknown and opens the security screen
        FragmentHostTest.awaitInTime(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent security = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SecurityActivity.class.getName(), security.getComponent().getClassName());

        SecurityActivity screen = AppHost.start(SecurityActivity.class, security);
        long authenticationId = SecurePrefs.getUserProfile(activity).getAuthentication().getId();
        // The backend creates the association code for this authentication id asynchronously, so
        // the test waits before typing it in.
        await(() -> backend.deviceSessions().associationCode(authenticationId) != null);
        ((EditText) screen.findViewById(app.R.id.etCode)).setText(backend.deviceSessions().associationCode(authenticationId));
        ((EditText) screen.findViewById(app.R.id.etDeviceName)).setText("Alice's phone");
        screen.findViewById(app.R.id.btnConfirm).performClick();
        // Confirming finishes the screen with RESULT_OK and stores the trusted device under the
        // typed name.
        FragmentHostTest.awaitInTime(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Alice's phone", SecurePrefs.getTrustedDevice(activity).getDisplayName());

        // The result is delivered to MainActivity by hand, and only then does it go home.
        shadowOf(activity).receiveResult(security, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        await(() -> shown() instanceof HomeFragment);
    }

    private String alertMessage() {
        MessageDialogFragment alert = (MessageDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.class.getName());
        return alert == null || alert.getView() == null ? null
                : ((TextView) alert.getView().findViewById(R.id.tvErrorMsg)).getText().toString();
    }

    @Test
    public void sessionCheckWithoutThePhonesPermissionsAsksForThem() throws Exception {
        startBackend(false);
        logIn();

        // the device-session library refuses a phone that keeps its state from the app
        FragmentHostTest.awaitInTime(() -> alertMessage() != null);
        // Without the other permissions the check stops at the alert: no security screen is
        // started and DRAREZA_SESSION_RENEWED stays empty.
        assertTrue(alertMessage(), alertMessage().startsWith("You need to allow the app to access your location"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", AppPreferences.getValue(activity, "DRAREZA_SESSION_RENEWED"));
    }

    @Test
    public void aSessionCheckThatFailsRunsAgainNextTime() throws Exception {
        startBackend(false);
        logIn();
        FragmentHostTest.awaitInTime(() -> alertMessage() != null);
        activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName())
                .getView().findViewById(R.id.tvDialogOk).performClick();
        // the server is out of reach when the check runs again
        backend.stop();
        // Set to null so tearDown does not stop the backend a second time.
        backend = null;
        AppHost.allowAll(activity);
        // With the server gone the check fails with a toast and leaves DRAREZA_SESSION_RENEWED
        // empty, so it runs again on the next start.
        FragmentHostTest.awaitInTime(() -> ShadowToast.getLatestToast() != null);
        assertEquals("", AppPreferences.getValue(activity, "DRAREZA_SESSION_RENEWED"));
    }
}
