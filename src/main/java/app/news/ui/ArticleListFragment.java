/*
 * Shows the paged article list for one publication passed in the arguments. onViewCreated wires
 * the adapter, the endless scroll listener and swipe-to-refresh, then requests page 0.
 * loadArticles observes the view model's LiveData for a page. On success it interleaves banner
 * rows for bt and replaces the list on page 0 or appends on later pages. Every status is then
 * reported to the adapter's loading row. Further pages are requested from onLoadMore through a 100
 * ms delayed post, and only while the last result said more pages exist. A tapped row becomes an
 * ArticleDetailFragment handed to the select listener.
 */
package app.news.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.news.R;
import app.news.manager.SphManager;
import app.news.model.Article;
import app.news.model.BannerInfo;
import app.news.model.PagedResult;

import com.google.android.material.snackbar.Snackbar;
import com.jalletia.sphlib.api.LibApiError;
import com.jalletia.sphlib.api.NetworkClient;
import com.jalletia.sphlib.api.Resource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.logging.AppLogger;
import app.logging.AppLoggerFactory;

public class ArticleListFragment extends Fragment implements ArticleAdapter.ArticleClickListener {

    /**
     * Receives a detail fragment already built for the tapped article, plus the article itself;
     * the host decides how to show it.
     */
    public interface ArticleSelectListener {
        void onArticleSelected(ArticleDetailFragment fragment, Article item);
    }

    private AppLogger logger =
            AppLoggerFactory.getLogger(ArticleListFragment.class);

    private RecyclerView recyclerView;
    private EndlessScrollListener scrollListener;
    private LinearLayoutManager layoutManager;
    private ArticleAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ArticleSelectListener selectListener;

    private NewsViewModel viewModel;
    /**
     * Starts false and is set from each successful page. A failed load leaves the previous value,
     * and onLoadMore checks this flag before scheduling anything.
     */
    private boolean hasNextPage = false;

    /**
     * Serves as the queue for delayed page loads posted in onLoadMore; handleMessage keeps the
     * default behaviour.
     */
    private static class WeakHandler extends Handler {

        WeakHandler(ArticleListFragment fragment) {
            new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Created during field initialisation, so the no-argument Handler constructor binds it to the
     * Looper of the thread that constructs the fragment.
     */
    private Handler handler = new WeakHandler(this);

    /**
     * The publication is the only argument. loadArticles and onItemClick both read it back under
     * this same key.
     */
    public static ArticleListFragment newInstance(NewsViewModel.Publication type) {
        Bundle args = new Bundle();
        args.putSerializable("SPHArticleFragment.ARGS_TYPE", type);
        ArticleListFragment fragment = new ArticleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing until setSelectListener has been called.
     */
    @Override
    public void onItemClick(int position, Article item) {
        if (selectListener != null) {
            NewsViewModel.Publication type =
                    (NewsViewModel.Publication) getArguments().getSerializable("SPHArticleFragment.ARGS_TYPE");
            selectListener.onArticleSelected(ArticleDetailFragment.newInstance(item, type), item);
        }
    }

    /**
     * Needs adapter, swipeRefresh, scrollListener and viewModel from onCreateView and
     * onViewCreated. Page 0 replaces the list, and any other page appends to it.
     */
    private void loadArticles(final int page) {
        final SphManager manager = SphManager.getInstance();

        // The refresh spinner shows only when rows already exist. On the first load the count is
        // 0, so the adapter's loading row is the only indicator.
        if (adapter.getItemCount() > 0) swipeRefresh.setRefreshing(true);

        adapter.setLoadState(Resource.Status.LOADING);

        final NewsViewModel.Publication publication =
                (NewsViewModel.Publication) getArguments().getSerializable("SPHArticleFragment.ARGS_TYPE");
        // Each call registers a new observer bound to the fragment's view lifecycle. It is
        // removed when the view is destroyed.
        viewModel
                .loadNews(
                        publication,
                        manager.getUserId(),
                        page
                )
                .observe(
                        getViewLifecycleOwner(),
                        new Observer<Resource<PagedResult<Article>>>() {
                            @Override
                            public void onChanged(Resource<PagedResult<Article>> resource) {
                                // LOADING matches no case and only reaches setLoadState after the
                                // switch.
                                Resource.Status status = resource.getStatus();
                                switch (status) {
                                    case SUCCESS:
                                        swipeRefresh.setRefreshing(false);
                                        PagedResult<Article> pagedResult = resource.getData();

                                        List<Article> items = pagedResult.getData();
                                        ArrayList<Article> listWithAds = new ArrayList<>();
                                        BannerInfo b =
                                                manager.getConfigHolder().getConfig().getBtBanners();
                                        // Banners are mixed in only for the bt publication and
                                        // only when the banner list has entries.
                                        if (publication == NewsViewModel.Publication.bt
                                                && b != null && b.getList() != null
                                                && !b.getList().isEmpty()) {
                                            List<String> list = b.getList();
                                            // For example, 7 articles and 2 banner URLs give
                                            // banners after articles 3 and 6, using list[0] and
                                            // then list[1]. The modulo would cycle back to list[0]
                                            // for a third banner. The counters restart for each
                                            // page, so a later page's first banner again uses
                                            // list[0].
                                            int i = 0, bannerIndex = 0, len = list.size();
                                            for (Article item : items) {
                                                listWithAds.add(item);
                                                i++;
                                                // a banner after every third article
                                                if (i % 3 == 0) {
                                                    // Type 1 makes ArticleAdapter choose the banner
                                                    // layout for this row.
                                                    listWithAds.add(new Article(1, list.get(bannerIndex % len), "https://shop.example/eshop/promo"));
                                                    bannerIndex++;
                                                }
                                            }
                                        } else listWithAds.addAll(items);
                                        // Page 0 comes from the first load or a swipe refresh. The
                                        // scroll listener's page counter is reset first, so the
                                        // next onLoadMore asks for page 1 again instead of
                                        // continuing the old count.
                                        if (page == 0) {
                                            scrollListener.reset();
                                            adapter.replaceItems(listWithAds);
                                        } else
                                        adapter.appendItems(listWithAds);
                                        // Updated only on success.
                                        hasNextPage = pagedResult.isHasNextPage();
                                        break;
                                    case ERROR:
                                        LibApiError error = resource.getError();
                                        swipeRefresh.setRefreshing(false);
                                        // The error message is shown in a short Snackbar, and the
                                        // list keeps the rows it already had.
                                        Snackbar.make(
                                                recyclerView, error.getMessage(), Snackbar.LENGTH_SHORT
                                        ).show();
                                        break;
                                }
                                // Runs for every status after the items were updated, so the
                                // adapter removes the loading row only once the new rows are in
                                // place.
                                adapter.setLoadState(status);
                            }
                        }
                );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.news_fragment, container, false);
        recyclerView =
                (RecyclerView) rootView.findViewById(R.id.listView);
        TextView emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        return rootView;
    }

    /**
     * Cancels every request held by the shared NetworkClient, not only this fragment's.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NetworkClient
                .getHttpClient()
                .dispatcher()
                .cancelAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a queued delayed page load so it does not run while the fragment is paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        adapter = new ArticleAdapter(getContext(), this);
        layoutManager = new LinearLayoutManager(getContext());
        // After reset the listener numbers pages from 1 upward, which follows on from the page 0
        // load made below.
        scrollListener =
                new EndlessScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(final int page, int totalItemCount, RecyclerView view) {
                        if (hasNextPage) {
                            // Clearing queued callbacks first keeps at most one delayed load
                            // pending. The 100 ms post runs loadArticles after the scroll callback
                            // has returned.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            loadArticles(page);
                                        }
                                    }, 100
                            );
                        } else logger.debug("No more page to load");
                    }
                };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadArticles(0);
                    }
                }
        );

        // of(this) scopes the view model to this fragment. It must be assigned before
        // loadArticles(0) below uses it.
        viewModel =
                ViewModelProviders
                        .of(this)
                        .get(NewsViewModel.class);
        loadArticles(0);
    }

    /**
     * Until this is called, taps on rows are ignored.
     */
    public void setSelectListener(ArticleSelectListener selectListener) {
        this.selectListener = selectListener;
    }
}
