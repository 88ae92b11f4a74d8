/*
 * Serializable call start details built from both numbers, a Direction and a use-mic flag. It
 * declares no fields.
 */
package com.bratetix.module.call2;

import app.gateway.types.Direction;

import java.io.Serializable;

public class CallStartInfo implements Serializable {

    public CallStartInfo(String originatorNumber, String destinationNumber, Direction device, boolean hasUseMic) {

    }
}
