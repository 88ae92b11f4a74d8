/*
 * Holds integer identifiers for animation and motion-spec resources as public static constants
 * that other code reads directly.
 */
package com.bratetix.module;

public final class AnimResources {
    public static final int anim_left_in;
    public static final int anim_left_out;
    public static final int anim_right_in;
    public static final int anim_right_out;
    public static final int design_appbar_state_list_animator = 2130837508;
    public static final int design_fab_hide_motion_spec = 2130837509;
    public static final int design_fab_show_motion_spec = 2130837510;
    public static final int mtrl_btn_state_list_anim = 2130837511;
    public static final int mtrl_btn_unelevated_state_list_anim = 2130837512;
    public static final int mtrl_chip_state_list_anim = 2130837514;
    public static final int mtrl_fab_hide_motion_spec = 2130837519;
    public static final int mtrl_fab_show_motion_spec = 2130837520;
    public static final int mtrl_fab_transformation_sheet_collapse_spec = 2130837521;
    public static final int mtrl_fab_transformation_sheet_expand_spec = 2130837522;

    static {
        // These four are assigned in a static initializer rather than at declaration, so they are
        // not compile-time constants and callers read them at run time instead of inlining the
        // values.
        anim_left_in = 2130837504;
        anim_left_out = 2130837505;
        anim_right_in = 2130837506;
        anim_right_out = 2130837507;
    }
}
