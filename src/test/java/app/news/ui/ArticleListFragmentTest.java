/*
 * Tests the news list under Robolectric against a NewsServer created for each test with key
 * "key-1" and 13 articles. open sets up the SphManager singleton with the server's URL, the given
 * key and one banner image. It then starts a Host activity that puts an ArticleListFragment into a
 * plain FrameLayout and replaces it with the detail fragment when an article is clicked. The tests
 * pump the main looper while requests complete, then count adapter rows to check paging and
 * banners, or read the Snackbar for a refused key.
 */
package app.news.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import net.torlevia.tcc.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.news.R;
import app.news.manager.SphConfigHolder;
import app.news.manager.SphManager;
import app.news.model.Article;
import app.news.model.BannerInfo;
import app.news.model.SphConfig;
import stubs.news.NewsServer;

/**
 * The news list of one publication, as NewsHostFragment shows it: pages of articles from the news
 * stand-in with banners between them, and the article detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleListFragmentTest {

    @Rule
    public final AppHost appHost = new AppHost();

    private NewsServer server;

    /**
     * Host both shows the list and listens for its article selections.
     */
    public static class Host extends AppCompatActivity implements ArticleListFragment.ArticleSelectListener {
        ArticleDetailFragment detail;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // android.R.id.custom gives the container a known id for fragment transactions without
            // a layout file.
            container.setId(android.R.id.custom);
            setContentView(container);
        }

        void show(NewsViewModel.Publication publication) {
            ArticleListFragment list = ArticleListFragment.newInstance(publication);
            list.setSelectListener(this);
            // commitNow makes the list's view exist when show returns, so findViewById can reach
            // listView.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.custom, list).commitNow();
        }

        @Override
        public void onArticleSelected(ArticleDetailFragment fragment, Article item) {
            // The fragment is kept so the test can read its view once the replace has committed.
            detail = fragment;
            getSupportFragmentManager().beginTransaction().replace(android.R.id.custom, fragment).commitNow();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = NewsServer.start("key-1");
        addArticles(server);
    }

    /** 13 Business Times articles, "Headline 1" the newest: a full page of 10 and 3 more. */
    public static void addArticles(NewsServer server) {
        // Creates ids bt-1 to bt-13 in the "bt" feed, each headline and body carrying its index.
        for (int i = 1; i <= 13; i++) {
            JsonObject article = new JsonObject();
            article.addProperty("id", "bt-" + i);
            article.addProperty("headline", "Headline " + i);
            article.addProperty("date", "2026-12-16T08:00:00");
            article.addProperty("body", "<p>Story " + i + "</p>");
            server.add("bt", article);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** SphManager set up as NewsHostFragment does from the remote configuration, then the list shown. */
    private Host open(String key, NewsViewModel.Publication publication) {
        SphConfig config = new SphConfig();
        config.setSphUrl(server.url());
        config.setSphKey(key);
        BannerInfo banners = new BannerInfo();
        // One banner URL on the same server is set as the banner list for publication bt.
        banners.setList(Arrays.asList(server.url() + "/banner-1.png"));
        config.setBtBanner(banners);
        // The singleton is set up before the host starts, so the list fragment finds this
        // configuration when it is created.
        SphManager.getInstance().initialize(RuntimeEnvironment.getApplication(), new SphConfigHolder(config));
        Host host = AppHost.start(Host.class);
        host.show(publication);
        return host;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 10 seconds, and unlike the other wait loops this one does not idle
        // the looper once the condition holds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static String snackbarText(Host host) {
        TextView text = host.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null while no Snackbar text view is in the activity's hierarchy.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void listsPagesWithBannersAndOpensAnArticle() throws Exception {
        Host host = open("key-1", NewsViewModel.Publication.bt);
        RecyclerView list = host.findViewById(R.id.listView);
        // first page: 10 articles, a banner after every third
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(R.layout.view_ads_banner, list.getAdapter().getItemViewType(3));

        // Scrolling to the last row makes the list request the next page.
        list.scrollToPosition(12);
        // second page: the last 3 articles and a banner
        waitFor(() -> list.getAdapter().getItemCount() == 17);
        assertEquals(17, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        // Idling lets the RecyclerView lay out row 0 again, so findViewHolderForAdapterPosition
        // returns a holder rather than null.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNotNull(host.detail);
        TextView title = host.detail.getView().findViewById(R.id.title);
        // Row 0 holds the newest article, Headline 1.
        assertEquals("Headline 1", title.getText().toString());
    }

    @Test
    public void refusedKeyShowsTheServerMessage() throws Exception {
        // With a wrong key, the server's refusal text has to reach the Snackbar while the list
        // stays empty.
        Host host = open("wrong-key", NewsViewModel.Publication.st);
        RecyclerView list = host.findViewById(R.id.listView);
        waitFor(() -> snackbarText(host) != null);
        assertEquals("Forbidden", snackbarText(host));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
