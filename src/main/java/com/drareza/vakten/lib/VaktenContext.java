/*
 * Holds one process-wide native context, created lazily from the app's files directory, and
 * forwards label, version, API key and server credential to the native side through its handle.
 * Callers obtain it with getInstance before calling any setter, because every setter needs the
 * handle that creation returns.
 */
package com.drareza.vakten.lib;

import android.content.Context;

public final class VaktenContext {

    static {
        System.loadLibrary("vakten_jni-1.41.0");
    }
    
    private static native long create(Context ctx, String filesDir);
    private static native void destroy(long handle);
    private static native void setApplicationLabel(long handle, String appLabel);
    private static native void setApplicationVersion(long handle, String appVersion);
    private static native int setClientApiKey(long handle, String name, 
            byte[] key);
    private static native int setServerCredential(long handle, byte[] companyId, 
            byte[] companySecret);


    /**
     * The shared context; it stays null until the first getInstance call builds it.
     */
    private static VaktenContext instance;

    @Override
    protected void finalize() throws Throwable {
        destroy(handle);
        super.finalize();
    }

    protected long handle;

    /**
     * The absolute files-directory path is passed as a plain string, alongside the Context itself.
     */
    private VaktenContext(Context ctx) throws VaktenException {
        handle = create(ctx, ctx.getFilesDir().getAbsolutePath());
    }
    
    /**
     * Only the first call's Context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static VaktenContext getInstance(Context ctx) throws VaktenException {
        if (instance == null)
            instance = new VaktenContext(ctx);
        return instance;
    }

    public void setLabel(String appLabel) {
        setApplicationLabel(handle, appLabel);
    }

    public void setVersion(String appVersion) throws VaktenException {
        setApplicationVersion(handle, appVersion);
    }

    /**
     * The string goes to the native name parameter and env to its byte[] key; any nonzero native
     * result yields true, zero yields false.
     */
    public boolean setApiKey(String key, byte[] env) throws VaktenException {
        return setClientApiKey(handle, key, env) != 0;
    }

    public void setCredential(byte[] companyID, byte[] companySecret) throws VaktenException {
        setServerCredential(handle, companyID, companySecret);
    }
}
