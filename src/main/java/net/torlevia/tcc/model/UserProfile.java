package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.List;

import app.model.DeviceRecord;

/**
 * The logged-in user as returned by login and refreshUserData, kept in SecurePrefs as JSON.
 */
public class UserProfile implements Serializable {

    private Authentication authentication;

    private boolean hasSmartThingsDevice;

    private Resident resident;

    private ResidentAccount residentAccount;

    /**
     * Role names such as "PRINCIPAL" or "TENANT".
     */
    private List<String> roles;

    private DeviceRecord trustedDevice;

    /**
     * The current unit; SecurePrefs.saveUserProfile sets it to the first of units.
     */
    private Unit unit;

    private List<Unit> units;

    public Authentication getAuthentication() {
        return authentication;
    }

    public Resident getResident() {
        return resident;
    }

    public ResidentAccount getResidentAccount() {
        return residentAccount;
    }

    public List<String> getRoles() {
        return roles;
    }

    public DeviceRecord getTrustedDevice() {
        return trustedDevice;
    }

    public Unit getUnit() {
        return unit;
    }

    public List<Unit> getUnits() {
        return units;
    }

    public boolean hasSmartThingsDevice() {
        return hasSmartThingsDevice;
    }

    /**
     * True when any role is TENANT, compared without regard to case.
     */
    public boolean hasTenantRole() {
        if (roles != null) {
            for (String role : roles) {
                if (ResidentType.TENANT.name().equalsIgnoreCase(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setHasSmartThingsDevice(boolean hasSmartThingsDevice) {
        this.hasSmartThingsDevice = hasSmartThingsDevice;
    }

    public void setResident(Resident resident) {
        this.resident = resident;
    }

    public void setTrustedDevice(DeviceRecord trustedDevice) {
        this.trustedDevice = trustedDevice;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    /**
     * The login account of the user.
     */
    public static class Authentication implements Serializable {

        private Long id;

        private String userName;

        public Long getId() {
            return id;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * The resident account whose details the profile screen edits.
     */
    public static class ResidentAccount implements Serializable {

        private Long id;

        public Long getId() {
            return id;
        }
    }
}
