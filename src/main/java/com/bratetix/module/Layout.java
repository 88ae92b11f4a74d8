package com.bratetix.module;

/**
 * Layout ids of the module, as numbers like the other holders; values/public.xml pins them.
 */
public final class Layout {
    public static final int activity_call = 2131558401;
    public static final int activity_cfp = 2131558402;
    public static final int activity_comelit_memo_player = 2131558403;
}
