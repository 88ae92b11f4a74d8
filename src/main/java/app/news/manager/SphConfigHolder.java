/*
 * Wraps one SphConfig so it can be passed to SphManager and read back.
 */
package app.news.manager;

import app.news.model.SphConfig;

public class SphConfigHolder {
    private SphConfig config;

    public SphConfigHolder(SphConfig config) {
        this.config = config;
    }

    public SphConfig getConfig() {
        return config;
    }
}
