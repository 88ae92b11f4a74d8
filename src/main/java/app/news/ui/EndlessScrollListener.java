/*
 * Watches RecyclerView scrolling and calls onLoadMore with the next page number once the last
 * visible row is within visibleThreshold of the item count. The loading flag stops repeat
 * requests: it is set after each request and cleared when the item count grows past the total seen
 * before. A drop in the count restarts page numbering, and reset returns every counter to its
 * starting state.
 */
package app.news.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Number of rows left before the end at which the next page is requested.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true, so the first rise in item count, from the initial page, ends a load instead of
     * triggering one.
     */
    private boolean loading = true;
    private int startingPageIndex = 0;

    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Returns the largest entry, or 0 for an empty array; for example, {4, 7, 5} gives 7.
     */
    public int findMaxPosition(int[] lastPositions) {
        int maxPosition = 0;

        for (int i = 0; i < lastPositions.length; i++) {
            if (i == 0) {
                maxPosition = lastPositions[i];
            } else if (lastPositions[i] > maxPosition) {
                maxPosition = lastPositions[i];
            }
        }
        return maxPosition;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            lastVisibleItemPosition = findMaxPosition(
                    ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)
            );
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition =
                    ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition =
                    ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // A shrinking count means the data was replaced, so page numbering restarts from
        // startingPageIndex.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startingPageIndex;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // For example, with 20 items and the last visible row at position 16, 16 + 5 = 21 > 20, so
        // the next page is requested and loading stays true until the count rises.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public void reset() {
        this.currentPage = this.startingPageIndex;
        this.previousTotal = 0;
        this.loading = true;
    }

    // Called when last item is detected. Override to load next page.
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
