package com.bratetix.module;

/**
 * Colour ids of the module, as numbers like the other holders; values/public.xml pins them.
 */
public final class Colors {
    public static final int green_floating = 2131099649;
    public static final int grey_divider = 2131099650;
    public static final int red_floating = 2131099651;
}
