/*
 * Serializable pair of a code and a name; CallManager.getCallHistory returns a list of these.
 */
package com.bratetix.module.api;

import java.io.Serializable;

public class DeviceEntry  implements Serializable {
    String code;
    String name;
    public DeviceEntry(String code,String name)
    {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
