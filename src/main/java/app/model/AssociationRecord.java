package app.model;

import java.io.Serializable;

/**
 * A trusted-device request: the association code the resident types into the association dialog,
 * valid until expiry (epoch milliseconds).
 */
public class AssociationRecord implements Serializable {

    private String associationCode;
    private long expiry;

    public String getAssociationCode() {
        return associationCode;
    }

    public long getExpiry() {
        return expiry;
    }
}
