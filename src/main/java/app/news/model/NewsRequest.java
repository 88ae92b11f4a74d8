/*
 * Builds the body of a news fetch: the publication name, an inclusive two-element index range, a
 * sections list holding one empty string, and optional email info.
 */
package app.news.model;

import java.util.ArrayList;
import java.util.List;

public class NewsRequest {

    private String pub;
    private List<Integer> articleRange;
    private List<String> sections;
    private AdditionalInfo additionalInfo;

    public NewsRequest(String pub, int startIndex, int endIndex, String emailId) {
        this.pub = pub;
        this.articleRange = new ArrayList<>();
        this.articleRange.add(startIndex);
        this.articleRange.add(endIndex);
        this.sections = new ArrayList<>();
        this.sections.add("");

        // A null or empty email leaves additionalInfo null rather than holding an empty id.
        if (emailId != null && !emailId.isEmpty()) {
            additionalInfo = new AdditionalInfo(emailId);
        }
    }

    public AdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    public List<Integer> getArticleRange() {
        return articleRange;
    }

    public String getPub() {
        return pub;
    }

    public List<String> getSections() {
        return sections;
    }

    /**
     * Inner, non-static class, so each instance belongs to the NewsRequest that created it.
     */
    public class AdditionalInfo {
        private String emailId;
        AdditionalInfo(String emailId) {
            this.emailId = emailId;
        }

        public String getEmailId() {
            return emailId;
        }
    }
}
