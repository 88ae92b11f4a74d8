package app.model;

import java.io.Serializable;

/**
 * A trusted device of the resident, as the server returns it under "entity" once a phone is
 * associated.
 */
public class DeviceRecord implements Serializable {

    private Long id;
    private String installationId;
    private String displayName;
    private String modelName;
    private String modelNumber;
    private boolean isPrimaryDeivce;

    public Long getId() {
        return id;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isPrimaryDeivce() {
        return isPrimaryDeivce;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
}
