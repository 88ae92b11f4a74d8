/*
 * Shows one article in full. newInstance stores the article as Gson JSON and its publication in
 * the arguments. onCreateView decodes the article and fills the image, title and date. It then
 * builds an HTML page from the body and the escaped tags and loads that page into a WebView. Links
 * tapped in the WebView open in another app. For the bt publication, when config supplies an
 * article banner image, a tappable banner is shown.
 */
package app.news.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.news.R;
import app.news.StringIds;
import app.news.manager.SphManager;
import app.news.model.Article;
import app.news.model.BannerInfo;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.logging.AppLoggerFactory;

public class ArticleDetailFragment extends Fragment {

    /**
     * The system recreates fragments through this public no-argument constructor, which is why all
     * data travels in the arguments Bundle that newInstance sets.
     */
    public ArticleDetailFragment() {
        AppLoggerFactory.getLogger(ArticleDetailFragment.class);
    }

    /**
     * The Article goes in as a JSON string and the publication as a Serializable, so both survive
     * fragment recreation. The keys must match the ones onCreateView reads.
     */
    public static ArticleDetailFragment newInstance(Article item, NewsViewModel.Publication type) {
        Bundle args = new Bundle();
        String article = new Gson().toJson(item);
        args.putString("SPHArticleDetailFragment.ARGS_ARTICLE", article);
        args.putSerializable("SPHArticleDetailFragment.ARGS_TYPE", type);

        ArticleDetailFragment fragment = new ArticleDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.news_details_fragment, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.detailsView);

        ImageView articleImage = (ImageView) rootView.findViewById(R.id.article_image);
        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        TextView dateView = (TextView) rootView.findViewById(R.id.date);
        ImageView bannerImage = (ImageView) rootView.findViewById(R.id.ads_banner_image);

        DateFormat dateFormat =
                new SimpleDateFormat(getString(StringIds.sph_article_display_date_format));

        Gson gson = new Gson();
        // Depends on arguments from newInstance. Without them getArguments returns null and this
        // line throws NullPointerException.
        String json = getArguments().getString("SPHArticleDetailFragment.ARGS_ARTICLE");
        Article item = gson.fromJson(json, Article.class);

        if (item.getImageUrl() != null) {
            Picasso.get()
                    .load(item.getImageUrl())
                    .fit()
                    .centerCrop(48)
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_placeholder)
                    .into(articleImage);

        } else
            articleImage.setImageResource(R.drawable.ic_placeholder);

        // Same fallback as the list row: an empty or null headline is replaced by the English one.
        String title = item.getHeadline();
        if (title == null || title.isEmpty()) title = item.getHeadline_en();
        titleView.setText(title);
        Date date = item.parsedDate();
        if (date == null)
            dateView.setText(item.getDate());
        else
            dateView.setText(dateFormat.format(date));

        // Each URL the page tries to load is handed to another app through an ACTION_VIEW intent,
        // and true is returned. The WebView itself therefore never navigates away from the
        // article.
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Context context = view.getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The BROWSABLE category limits matches to activities declared browsable.
                        // Clearing the component and selector leaves resolution to that category
                        // and the URL alone.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
        );

        StringBuilder builder = new StringBuilder();
        // The viewport meta tag and the CSS shrink images to the screen width and remove page
        // margins, so the body fits the WebView width.
        builder.append(
                "<!DOCTYPE html><html><head><meta name=\"viewport\" " +
                        "content=\"width=device-width\"> <style type=\"text/css\">\n" +
                        "img {\n" +
                        "  max-width: 100%;\n" +
                        "  height: auto;\n" +
                        "}\n" +
                        "html, body {\n" +
                        "width:100%;\n" +
                        "height: 100%;\n" +
                        "margin: 0px;\n" +
                        "padding: 0px;\n" +
                        "}</style></head><body>"
        );
        // The body is inserted as HTML without escaping and renders as markup, while each tag
        // below goes through htmlEncode.
        builder.append(item.getBody());
        if (item.getTags() != null) {
            builder.append(getString(StringIds.tags));
            // For tags [a, b, c] this writes the label, then "a, b, c"; no separator follows the
            // last tag. A null tag appends the text "null", because StringBuilder.append writes
            // that for a null String.
            int len = item.getTags().size();
            for (int i = 0; i < len; i++) {
                String tag = item.getTags().get(i);
                builder.append(tag == null ? null : TextUtils.htmlEncode(tag));
                if (i < len - 1) builder.append(", ");
            }
        }
        builder.append("<br/><br/></body></html>");

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings()
                .setDefaultFontSize(
                        getResources().getInteger(R.integer.article_text_size_webview)
                );
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Loads the page with a null base URL as UTF-8 HTML. The last argument is the history URL.
        webView.loadDataWithBaseURL(
                null, builder.toString(), "text/html", "UTF-8", ""
        );

        NewsViewModel.Publication type =
                (NewsViewModel.Publication) getArguments().getSerializable("SPHArticleDetailFragment.ARGS_TYPE");
        BannerInfo btBanners = SphManager.getInstance().getConfigHolder().getConfig().getBtBanners();
        // The banner appears only for bt and only when config has an article banner. Otherwise
        // GONE removes it from the layout.
        if (type == NewsViewModel.Publication.bt
                && btBanners != null
                && btBanners.getArticle() != null) {
            Picasso.get()
                    .load(btBanners.getArticle())
                    .into(bannerImage);
            bannerImage.setVisibility(View.VISIBLE);
            bannerImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap opens the fixed promo page in whatever app handles that URL.
                            Intent i =
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/eshop/promo"));
                            startActivity(i);
                        }
                    }
            );
        } else {
            bannerImage.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * These three overrides only call the superclass.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }
}
