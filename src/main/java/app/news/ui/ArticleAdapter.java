/*
 * Backs the RecyclerView of articles and banners and adds one extra trailing row while the load
 * state is LOADING. getItemViewType returns a layout resource id as the view type, and
 * onCreateViewHolder inflates that same layout. Article rows load their image with Picasso and
 * format the date with a pattern taken from a string resource. Banner rows load only their banner
 * image. Taps on either kind of row go to the listener with the bound position and item. The
 * owning fragment fills the list through appendItems or replaceItems and then reports the request
 * status through setLoadState.
 */
package app.news.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.news.R;
import app.news.StringIds;
import app.news.model.Article;

import com.jalletia.sphlib.api.Resource;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Owned by the adapter. appendItems and replaceItems add the caller's elements into this list,
     * so later changes to the list the caller passed in are not seen here.
     */
    private List<Article> items;
    /**
     * Built once in the constructor and shared by every article row bound afterwards.
     */
    private DateFormat dateFormat;
    private ArticleAdapter.ArticleClickListener listener;
    /**
     * Null until setLoadState is first called. Only LOADING adds the trailing row that
     * getItemCount counts.
     */
    private Resource.Status loadState;

    /**
     * Also used for the network-state row. onBindViewHolder returns before reaching that row, so
     * its fields are not read there.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder {

        ImageView articleImage;
        TextView titleView;
        TextView dateView;

        ArticleViewHolder(View itemView) {
            super(itemView);
            articleImage = (ImageView) itemView.findViewById(R.id.article_image);
            titleView = (TextView) itemView.findViewById(R.id.title);
            dateView = (TextView) itemView.findViewById(R.id.date);
        }
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView bannerImage;

        BannerViewHolder(View itemView) {
            super(itemView);
            bannerImage = (ImageView) itemView.findViewById(R.id.ads_banner_image);
        }
    }

    /**
     * Receives the adapter position captured when the row was bound, together with that row's
     * Article.
     */
    interface ArticleClickListener {
        void onItemClick(int position, Article item);
    }

    /**
     * The context must resolve sph_article_display_date_format to a valid SimpleDateFormat
     * pattern, or this constructor throws.
     */
    ArticleAdapter(Context context, ArticleAdapter.ArticleClickListener listener) {
        this.context = context;
        this.listener = listener;

        this.items = new ArrayList<>();
        this.dateFormat =
                new SimpleDateFormat(context.getString(StringIds.sph_article_display_date_format));
    }

    /**
     * True only while loadState is LOADING. A null state counts as not loading.
     */
    private boolean isLoading() {
        return loadState != null && loadState == Resource.Status.LOADING;
    }

    /**
     * The trailing row changes only when LOADING is entered or left; a change from SUCCESS to
     * ERROR does nothing here. getItemCount() is read after the field changes. With 10 items,
     * leaving LOADING and entering it both pass 10.
     */
    void setLoadState(Resource.Status loadState) {
        // Taken before the field changes, so the old and new loading states can be compared.
        boolean isLoading = isLoading();
        this.loadState = loadState;
        if (isLoading != isLoading()) {
            // ArticleListFragment calls this only after appendItems or replaceItems has updated
            // items, so the computed index refers to the list as it now stands.
            if (isLoading)
                notifyItemRemoved(getItemCount());
            else
                notifyItemInserted(getItemCount() - 1);

        }
    }

    @Override
    public int getItemCount() {
        // For example, 20 items while LOADING give a count of 21, and position 20 is the loading
        // row.
        return items.size() + (isLoading() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Articles of type 0 use the article layout. Any other type uses the banner layout,
        // including the type 1 that ArticleListFragment gives to banners.
        if (isLoading() && position == getItemCount() - 1)
            return R.layout.view_network_state;
        else if (items.get(position).getType() == 0)
            return R.layout.view_article;
        else
            return R.layout.view_ads_banner;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Covers the loading row, which has no Article behind it.
        if (position >= items.size()) return;

        if (holder instanceof ArticleViewHolder) {
            final Article item = items.get(position);
            ArticleViewHolder articleHolder = (ArticleViewHolder) holder;
            if (item.getImageUrl() != null) {
                Picasso.get()
                        .load(item.getImageUrl())
                        .fit()
                        .centerCrop(48)
                        .placeholder(R.drawable.ic_placeholder)
                        .error(R.drawable.ic_placeholder)
                        .into(articleHolder.articleImage);
            } else
                articleHolder.articleImage.setImageResource(R.drawable.ic_placeholder);

            String title = item.getHeadline();
            // Falls back to the English headline when the main headline is null or empty.
            if (title == null || title.isEmpty()) title = item.getHeadline_en();
            articleHolder.titleView.setText(title);
            // When parsedDate returns null, the raw date string is shown unformatted.
            Date date = item.parsedDate();
            if (date == null)
                articleHolder.dateView.setText(item.getDate());
            else
                articleHolder.dateView.setText(dateFormat.format(date));
            // Each bind sets a fresh listener on the recycled view, replacing the previous one, so
            // a tap reports this bind's item.
            articleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClick(position, item);
                }
            });
        } else if (holder instanceof BannerViewHolder) {
            final Article item = items.get(position);

            BannerViewHolder bannerHolder = (BannerViewHolder) holder;
            Picasso.get()
                    .load(item.getBannerImgUrl())
                    .into(bannerHolder.bannerImage);
            bannerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, item);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater vi =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The network-state row reuses ArticleViewHolder. Every layout is inflated with
        // attachToRoot false so RecyclerView can attach the view itself.
        if (viewType == R.layout.view_network_state)
            return new ArticleViewHolder(
                    vi.inflate(R.layout.view_network_state, parent, false)
            );
        else if (viewType == R.layout.view_article)
            return new ArticleViewHolder(
                    vi.inflate(R.layout.view_article, parent, false)
            );
        // Any view type not matched above gets the banner layout.
        return new BannerViewHolder(
                vi.inflate(R.layout.view_ads_banner, parent, false)
        );
    }

    void appendItems(List<Article> items) {
        this.items.addAll(items);
        // notifyDataSetChanged rebinds every row instead of animating only the added range.
        notifyDataSetChanged();
    }

    /**
     * Called for page 0, dropping everything shown before.
     */
    void replaceItems(List<Article> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
