/*
 * Holds a label, an enabled flag and a version; only the enabled flag can change after
 * construction.
 */
package com.bratetix.module.database.model;

public class DatabaseRecord {
    private String label;
    private boolean enabled;
    private int version;

    public int getVersion() {
        return version;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean flag) {
        enabled = flag;
    }
    public void attachSettings(DatabaseSettings setting) {
        return;
    }

    public DatabaseRecord(DatabaseSettings setting, boolean enabled, String label, int version) {
        this.enabled = enabled;
        this.label = label;
        this.version = version;
    }

    /**
     * Leaves enabled false and version 0, the Java field defaults.
     */
    public DatabaseRecord(String label) {
        this.label = label;
    }
}
