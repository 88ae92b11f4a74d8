/*
 * Carries one page of items with its page number and whether another page is expected;
 * NewsViewModel sets hasNextPage to true only when the page came back full.
 */
package app.news.model;

import java.util.List;

public class PagedResult<T> {
    private boolean hasNextPage;
    private int pageNo;
    private List<T> data;

    public PagedResult(int pageNo, List<T> data, boolean hasNextPage) {
        this.data = data;
        this.pageNo = pageNo;
        this.hasNextPage = hasNextPage;
    }

    public List<T> getData() {
        return data;
    }

    public int getPageNo() {
        return pageNo;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
}
