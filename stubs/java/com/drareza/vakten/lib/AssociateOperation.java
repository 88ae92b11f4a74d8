package com.drareza.vakten.lib;

/**
 * Stand-in for the Vakten library's device association operation (the library is served by no
 * registry). Its native half is stubs/vakten/vakten_jni.c.
 */
public final class AssociateOperation extends Operation {

    private static native long create(long context, String serverUrl, String associationCode);

    public AssociateOperation(VaktenContext context, String serverUrl, String associationCode) {
        super(create(context.handle, serverUrl, associationCode));
    }
}
