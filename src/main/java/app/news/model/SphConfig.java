/*
 * Serializable settings kept in SphConfigHolder: the URL and key that NewsViewModel sends with
 * each news request, a publications list and the banner info.
 */
package app.news.model;

import java.io.Serializable;
import java.util.List;

public class SphConfig implements Serializable {
    private List<String> publications;
    private String sphKey;
    private String sphUrl;
    private BannerInfo btBanners;

    public BannerInfo getBtBanners() {
        return btBanners;
    }

    public List<String> getPublications() {
        return publications;
    }

    public String getSphKey() {
        return sphKey;
    }

    public String getSphUrl() {
        return sphUrl;
    }

    /**
     * The setter name is singular while the getter is getBtBanners; both use the same field.
     */
    public void setBtBanner(BannerInfo bannerInfo) {
        btBanners = bannerInfo;
    }

    public void setPublications(List<String> publications) {
        this.publications = publications;
    }

    public void setSphKey(String sphKey) {
        this.sphKey = sphKey;
    }

    public void setSphUrl(String sphUrl) {
        this.sphUrl = sphUrl;
    }
}
