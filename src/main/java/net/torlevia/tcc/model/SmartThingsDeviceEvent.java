/*
 * Records one event as a description text and a nullable Long eventDate, with two separate Long
 * keys, _id and id, that are set and read independently.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class SmartThingsDeviceEvent implements Serializable {
    /**
     * set_id assigns only this field even though its parameter is named id.
     */
    private Long _id;

    private String descriptionText;

    private Long eventDate;

    private Long id;

    public String getDescriptionText() {
        return descriptionText;
    }

    public Long getEventDate() {
        return eventDate;
    }

    public Long getId() {
        return id;
    }

    public Long get_id() {
        return _id;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public void setEventDate(Long eventDate) {
        this.eventDate = eventDate;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void set_id(Long id) {
        this._id = id;
    }
}
