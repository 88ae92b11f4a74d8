/*
 * Serializable base holding a name and a hash, which subclasses set directly through the protected
 * fields.
 */
package com.bratetix.module.session2;

import java.io.Serializable;

public class Session implements Serializable {
    protected String hash;
    protected String name;

    public String getHash() { return hash; }
    public String getName() { return name; }
}
