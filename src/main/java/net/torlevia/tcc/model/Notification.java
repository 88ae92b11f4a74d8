/*
 * Holds one message record: subject, body text, a push type label, the target user id, creation
 * and update stamps, and acknowledge and hidden flags. Plain getters and setters store and return
 * these values unchanged. Two separate Long keys, _id and id, are kept side by side, and neither
 * is ever copied into the other.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class Notification implements Serializable {
    /**
     * set_id names its parameter id but assigns only this._id, so it never touches the id field,
     * and setId never touches _id.
     */
    private Long _id;

    /**
     * acknowledge and hidden both start false on a new instance.
     */
    private boolean acknowledge;

    /**
     * createdDate and updatedDate are primitive longs, so they read 0 when never set, whereas the
     * Long keys read null.
     */
    private long createdDate;

    private boolean hidden;

    private Long id;

    private String message;

    private String pushMessageType;

    private String subject;

    private long updatedDate;

    private String userId;

    public long getCreatedDate() {
        return createdDate;
    }

    public Long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getPushMessageType() {
        return pushMessageType;
    }

    public String getSubject() {
        return subject;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public String getUserId() {
        return userId;
    }

    public Long get_id() {
        return _id;
    }

    public boolean isAcknowledge() {
        return acknowledge;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setAcknowledge(boolean acknowledge) {
        this.acknowledge = acknowledge;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPushMessageType(String pushMessageType) {
        this.pushMessageType = pushMessageType;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void set_id(Long id) {
        this._id = id;
    }
}
