/*
 * Keeps one process-wide SphManager holding the config holder and a user id. initialize must run
 * first; until then getConfigHolder returns null, and NewsViewModel.loadNews throws.
 */
package app.news.manager;

import android.content.Context;

public class SphManager {
    private String userId;
    private static SphManager instance;
    private SphConfigHolder configHolder;

    private SphManager() {

    }

    /**
     * Synchronized so that two threads calling it for the first time cannot each create an
     * instance.
     */
    public synchronized static SphManager getInstance() {
        if (instance == null) {
            instance = new SphManager();
        }
        return instance;
    }

    public SphConfigHolder getConfigHolder() {
        return configHolder;
    }

    public String getUserId() {
        return userId;
    }

    public void initialize(Context c, SphConfigHolder configHolder) {
        Context appContext = c.getApplicationContext();
        this.configHolder = configHolder;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
