/*
 * Wraps a native operation identified by a long handle: subclasses pass the handle to the
 * constructor, run() hands it to native execute, getStatusCode() reads the native result code, and
 * finalize() passes it to native destroy.
 */
package com.drareza.vakten.lib;

public abstract class Operation {
    
    static {
        System.loadLibrary("vakten_jni-1.41.0");
    }
    
    private static native void destroy(long handle);
    private static native void execute(long handle);
    private static native int getResultCode(long handle);

    protected long handle;

    protected Operation(long h) {
        handle = h;
    }

    /**
     * Runs only when the garbage collector reclaims this object, so the native destroy happens at
     * no fixed time.
     */
    protected void finalize() throws Throwable {
        destroy(handle);
        super.finalize();
    }
    
    public void run() throws VaktenException {
        execute(handle);
    }
    
    public int getStatusCode() {
        return getResultCode(handle);
    }
}
