/*
 * Holds one hosted event with its unit, times and invitations, stored through Cupboard. The
 * related Unit and Invitation objects are @Ignore'd, so each is persisted only through parallel
 * fields: condoUnitId plus condoUnitJson for the unit, and invitationsJson for the list. Nothing
 * here converts between an object and its JSON field. Code that saves an Event must fill the JSON
 * fields itself, and code that loads one must rebuild the objects.
 */
package net.torlevia.tcc.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class Event implements Serializable {

    /**
     * Primitive flags default to false for a new object.
     */
    private boolean activated;

    private boolean cancelled;

    @Ignore
    private Unit condoUnit;

    private Long condoUnitId;

    private String condoUnitJson;

    /**
     * Stored as fromTime and toTime because FROM and TO are SQL keywords; both are boxed and may
     * be null.
     */
    @Column("fromTime")
    private Long from;

    private String hostMobileNumber;

    private String hostName;

    private Long id;

    private String imagePath;

    @Ignore
    private ArrayList<Invitation> invitations;

    private String invitationsJson;

    private String message;

    private String name;

    @Ignore
    private File tempFile;

    @Column("toTime")
    private Long to;

    private String venue;

    /**
     * Cupboard's local row key, independent of id.
     */
    private Long _id;

    public Unit getCondoUnit() {
        return condoUnit;
    }

    public Long getCondoUnitId() {
        return condoUnitId;
    }

    public String getCondoUnitJson() {
        return condoUnitJson;
    }

    public Long getFrom() {
        return from;
    }

    public String getHostMobileNumber() {
        return hostMobileNumber;
    }

    public String getHostName() {
        return hostName;
    }

    public Long getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public ArrayList<Invitation> getInvitations() {
        return invitations;
    }

    public String getInvitationsJson() {
        return invitationsJson;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public File getTempFile() {
        return tempFile;
    }

    public Long getTo() {
        return to;
    }

    public String getVenue() {
        return venue;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Long get_id() {
        return _id;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCondoUnit(Unit condoUnit) {
        this.condoUnit = condoUnit;
    }

    public void setCondoUnitId(Long condoUnitId) {
        this.condoUnitId = condoUnitId;
    }

    /**
     * Stores the text as given without parsing it, unlike Facility.setFacilityGroupJson; condoUnit
     * is left unchanged.
     */
    public void setCondoUnitJson(String condoUnitJson) {
        this.condoUnitJson = condoUnitJson;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public void setHostMobileNumber(String hostMobileNumber) {
        this.hostMobileNumber = hostMobileNumber;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Only replaces the list; invitationsJson keeps its old text until it is set separately, so
     * the two can disagree.
     */
    public void setInvitations(ArrayList<Invitation> invitations) {
        this.invitations = invitations;
    }

    public void setInvitationsJson(String invitationsJson) {
        this.invitationsJson = invitationsJson;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTempFile(File tempFile) {
        this.tempFile = tempFile;
    }

    public void setTo(Long to) {
        this.to = to;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }
}
