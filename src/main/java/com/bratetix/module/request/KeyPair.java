/*
 * Keeps a config source and a session nonce together as one pair; both are set only in the
 * constructor and read back through getters.
 */
package com.bratetix.module.request;

import com.bratetix.vipcomelit.model.channel.ConfigSource;
import com.bratetix.vipcomelit.model.channel.SessionNonce;

public class KeyPair {

    private ConfigSource key;
    private SessionNonce secret;

    public KeyPair(ConfigSource key, SessionNonce secret, int i) {
        this.key = key;
        this.secret = secret;
    }

    public ConfigSource getKey() {
        return key;
    }

    public SessionNonce getSecret() {
        return secret;
    }
}
