/*
 * Holds one news item as plain fields filled through setters, plus a date that is parsed on first
 * use and then cached. Equality and hash code rest only on id. The type field separates regular
 * articles from ad entries, which carry a banner image and a link.
 */
package app.news.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.logging.AppLogger;
import app.logging.AppLoggerFactory;

public class Article {
    /**
     * The pattern has no time zone or fractional seconds, so the text is read in the default time
     * zone and any extra suffix after the seconds is ignored.
     */
    private static final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
    private static AppLogger logger = AppLoggerFactory.getLogger(Article.class);

    /**
     * The default is used by equals and hashCode, so articles whose id was never set, such as ones
     * built by the three-argument constructor, are all equal to each other.
     */
    private String id = "-1";
    private String articleUrl;
    private String headline;
    private String headline_en;
    private String body;
    private String date;
    private String publication;
    private String imageUrl;
    private String copyright;
    private List<String> tags;
    private List<String> sections;
    /**
     * Cache filled by parsedDate(); it stays null until a parse succeeds.
     */
    private transient Date mParsedDate;

    /**
     * Starts as a regular article; only the three-argument constructor or setType changes it.
     */
    private int type = TYPE_ARTICLE;
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_ADS = 1;
    private String bannerImgUrl;

    public Article() {

    }

    /**
     * Builds an entry with only type, banner image and link set, such as a TYPE_ADS banner; id
     * stays "-1" and the other fields stay null.
     */
    public Article(int type, String bannerImgUrl, String articleUrl) {
        this.type = type;
        this.bannerImgUrl = bannerImgUrl;
        this.articleUrl = articleUrl;
    }

    /**
     * Equal only for the same class and the same id; headline, date and every other field are
     * ignored, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Article article = (Article) o;

        return id.equals(article.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getBannerImgUrl() {
        return bannerImgUrl;
    }

    public String getBody() {
        return body;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getDate() {
        return date;
    }

    public String getHeadline() {
        return headline;
    }

    public String getHeadline_en() {
        return headline_en;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPublication() {
        return publication;
    }

    public List<String> getSections() {
        return sections;
    }

    public List<String> getTags() {
        return tags;
    }

    public int getType() {
        return type;
    }

    /**
     * Parses date once and keeps the result; on a ParseException it logs the error and returns
     * null, and because the cache stays null the next call tries again. A fresh SimpleDateFormat
     * is made for each parse, so no formatter is shared between calls.
     */
    public Date parsedDate() {
        if (mParsedDate == null) {
            try {
                mParsedDate = new SimpleDateFormat(dateFormat).parse(date);
            } catch (ParseException e) {
                logger.e("Failed to parse date", e);
            }
        }

        return mParsedDate;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public void setBannerImgUrl(String bannerImgUrl) {
        this.bannerImgUrl = bannerImgUrl;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setHeadline_en(String headline_en) {
        this.headline_en = headline_en;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPublication(String publication) {
        this.publication = publication;
    }

    public void setSections(List<String> sections) {
        this.sections = sections;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setType(int type) {
        this.type = type;
    }
}
