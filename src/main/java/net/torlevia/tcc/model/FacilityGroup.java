/*
 * Holds one facility group's rules: whether gathering is allowed, whether a deposit is required,
 * its terms text and its owning condoId. Cupboard stores it as a registered entity, and
 * Facility.setFacilityGroupJson parses JSON into it with Gson.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class FacilityGroup implements Serializable {

    /**
     * Primitive booleans read false when unset, while condoId and id are boxed and may be null.
     */
    private boolean allowGathering;

    private Long condoId;

    private boolean depositRequired;

    private Long id;

    private String name;

    private String termsAndConditions;

    private Long _id;

    public Long getCondoId() {
        return condoId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public boolean isAllowGathering() {
        return allowGathering;
    }

    public boolean isDepositRequired() {
        return depositRequired;
    }

    public Long get_id() {
        return _id;
    }

    public void setAllowGathering(boolean allowGathering) {
        this.allowGathering = allowGathering;
    }

    public void setCondoId(Long condoId) {
        this.condoId = condoId;
    }

    public void setDepositRequired(boolean depositRequired) {
        this.depositRequired = depositRequired;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    /**
     * Returns name alone, so string conversion shows only the group name, or null when it is
     * unset.
     */
    @Override
    public String toString() {
        return name;
    }
}
