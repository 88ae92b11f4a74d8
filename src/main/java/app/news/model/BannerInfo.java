/*
 * Serializable pair of a string list and an article string, kept by SphConfig as its btBanners
 * value.
 */
package app.news.model;

import java.io.Serializable;
import java.util.List;

public class BannerInfo implements Serializable {
    private List<String> list;
    private String article;

    public String getArticle() {
        return article;
    }

    public List<String> getList() {
        return list;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public void setList(List<String> list) {
        this.list = list;
    }
}
