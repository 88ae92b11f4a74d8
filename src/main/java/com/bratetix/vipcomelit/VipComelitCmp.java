/*
 * Each new instance runs the native init method from its constructor.
 */
package com.bratetix.vipcomelit;

public class VipComelitCmp {

    public VipComelitCmp(){

        init();
    }

    private native void init();
}
