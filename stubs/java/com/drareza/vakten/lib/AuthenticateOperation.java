package com.drareza.vakten.lib;

/**
 * Stand-in for the Vakten library's authentication operation (the library is served by no
 * registry). Its native half is stubs/vakten/vakten_jni.c.
 */
public final class AuthenticateOperation extends Operation {

    private static native long create(long context, String serverUrl, String service, String sessionId);

    public AuthenticateOperation(VaktenContext context, String serverUrl, String service, String sessionId) {
        super(create(context.handle, serverUrl, service, sessionId));
    }
}
