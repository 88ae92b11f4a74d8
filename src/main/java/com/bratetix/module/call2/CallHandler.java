/*
 * Abstract base whose subclasses supply the TransitionStyle for the call view.
 */
package com.bratetix.module.call2;

import com.bratetix.module.ui.call.TransitionStyle;

public abstract class CallHandler {
    public abstract TransitionStyle getCallView();
}
