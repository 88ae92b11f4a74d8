package com.bratetix.vipcomelit.model.channel;

/**
 * The viper-channel connections the module opens; getId is the connection id the engine takes.
 */
public enum ConfigSource {
    INFO(1),
    UAUT(2),
    UCFG(3),
    PUSH(4),
    INVALID_VALUE(-1);

    private final int id;

    ConfigSource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids without a constant give INVALID_VALUE.
     */
    public static ConfigSource fromId(int id) {
        for (ConfigSource val : values())
            if (val.getId() == id)
                return val;
        return INVALID_VALUE;
    }
}
