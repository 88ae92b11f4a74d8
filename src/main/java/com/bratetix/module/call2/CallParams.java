/*
 * Serializable call parameters built from a ChannelId and a ControlCommand. It declares no fields.
 */
package com.bratetix.module.call2;

import app.gateway.types.ChannelId;
import app.gateway.types.ControlCommand;

import java.io.Serializable;

public class CallParams implements Serializable {

    public CallParams(ChannelId callMode, ControlCommand call) {

    }
}
