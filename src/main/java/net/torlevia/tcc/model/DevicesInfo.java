/*
 * Groups three device lists: common smart devices, unit or block smart devices, and
 * facility-booking devices. It is the object wrapped by DeviceDTO.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class DevicesInfo implements Serializable {

    @Ignore
    private List<DeviceInfo> commonSmartDeviceList;

    @Ignore
    private List<FacilityBookingDeviceInfo> facilityBookingList;

    @Ignore
    private List<DeviceInfo> unitBlockSmartDeviceList;

    public List<DeviceInfo> getCommonSmartDeviceList() {
        return commonSmartDeviceList;
    }

    public List<FacilityBookingDeviceInfo> getFacilityBookingList() {
        return facilityBookingList;
    }

    public List<DeviceInfo> getUnitBlockSmartDeviceList() {
        return unitBlockSmartDeviceList;
    }

    public void setCommonSmartDeviceList(List<DeviceInfo> commonSmartDeviceList) {
        this.commonSmartDeviceList = commonSmartDeviceList;
    }

    public void setFacilityBookingList(List<FacilityBookingDeviceInfo> facilityBookingList) {
        this.facilityBookingList = facilityBookingList;
    }

    public void setUnitBlockSmartDeviceList(List<DeviceInfo> unitBlockSmartDeviceList) {
        this.unitBlockSmartDeviceList = unitBlockSmartDeviceList;
    }
}
