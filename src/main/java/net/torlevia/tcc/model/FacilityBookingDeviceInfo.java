package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * A facility the user has booked, with the smart devices of that facility.
 */
public class FacilityBookingDeviceInfo implements Serializable {

    private FacilityInfo facility;

    public FacilityInfo getFacility() {
        return facility;
    }
}
