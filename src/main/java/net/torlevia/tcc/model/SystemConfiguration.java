package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * A named setting of the condo, e.g. APP_CONTACT_MGT_OFFICE, whose value is plain text or JSON.
 */
public class SystemConfiguration implements Serializable {

    private Long id;

    private String name;

    private String value;

    private Long _id;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }
}
