/*
 * Holds a flat table of named int constants and nothing else. The names run in alphabetical order
 * and the values rise with them, so no value repeats. Each constant is a compile-time constant, so
 * javac copies its value into any class that reads it. A changed value only reaches those classes
 * when they are recompiled.
 */
package com.bratetix.module;

/**
 * Final and made only of static fields, so constants are read through the class name and no
 * instance carries any state.
 */
public final class StringResources {
    /**
     * Values rise by one across a run of related names: the 27 abc_ constants take 2131886082
     * through 2131886108 with no gaps.
     */
    public static final int abc_action_bar_home_description = 2131886082;
    public static final int abc_action_bar_up_description = 2131886083;
    public static final int abc_action_menu_overflow_description = 2131886084;
    public static final int abc_action_mode_done = 2131886085;
    public static final int abc_activity_chooser_view_see_all = 2131886086;
    public static final int abc_activitychooserview_choose_application = 2131886087;
    public static final int abc_capital_off = 2131886088;
    public static final int abc_capital_on = 2131886089;
    public static final int abc_menu_alt_shortcut_label = 2131886090;
    public static final int abc_menu_ctrl_shortcut_label = 2131886091;
    public static final int abc_menu_delete_shortcut_label = 2131886092;
    public static final int abc_menu_enter_shortcut_label = 2131886093;
    public static final int abc_menu_function_shortcut_label = 2131886094;
    public static final int abc_menu_meta_shortcut_label = 2131886095;
    public static final int abc_menu_shift_shortcut_label = 2131886096;
    public static final int abc_menu_space_shortcut_label = 2131886097;
    public static final int abc_menu_sym_shortcut_label = 2131886098;
    public static final int abc_prepend_shortcut_label = 2131886099;
    public static final int abc_search_hint = 2131886100;
    public static final int abc_searchview_description_clear = 2131886101;
    public static final int abc_searchview_description_query = 2131886102;
    public static final int abc_searchview_description_search = 2131886103;
    public static final int abc_searchview_description_submit = 2131886104;
    public static final int abc_searchview_description_voice = 2131886105;
    public static final int abc_shareactionprovider_share_with = 2131886106;
    public static final int abc_shareactionprovider_share_with_application = 2131886107;
    public static final int abc_toolbar_collapse_description = 2131886108;
    /**
     * The sequence skips here: 2131886108 is followed by 2131886120, a gap of 12. Values are not
     * contiguous, so none may be worked out by offset from a neighbouring constant.
     */
    public static final int advanced_audio_settings__label = 2131886120;
    public static final int advanced_echo_cancellation = 2131886121;
    public static final int advanced_noise_suppressor = 2131886122;
    public static final int appbar_scrolling_view_behavior = 2131886147;
    public static final int bottom_sheet_behavior = 2131886183;
    /**
     * The call_ values have gaps too: call_end is 2131886202 and call_error 2131886203, but
     * call_in jumps to 2131886205.
     */
    public static final int call_connection = 2131886200;
    public static final int call_doing = 2131886201;
    public static final int call_end = 2131886202;
    public static final int call_error = 2131886203;
    public static final int call_in = 2131886205;
    public static final int call_not_selected = 2131886207;
    public static final int call_notification_action_answer = 2131886209;
    public static final int call_notification_action_end_call = 2131886210;
    public static final int call_occupy = 2131886211;
    public static final int call_out = 2131886214;
    public static final int call_outgoing = 2131886215;
    public static final int call_refused = 2131886216;
    public static final int character_counter_content_description = 2131886231;
    public static final int character_counter_pattern = 2131886233;
    /**
     * The 15 common_google_play_services_ constants run without gaps from 2131886251 to
     * 2131886265. The two common_ entries after them continue the same run to 2131886268.
     */
    public static final int common_google_play_services_enable_button = 2131886251;
    public static final int common_google_play_services_enable_text = 2131886252;
    public static final int common_google_play_services_enable_title = 2131886253;
    public static final int common_google_play_services_install_button = 2131886254;
    public static final int common_google_play_services_install_text = 2131886255;
    public static final int common_google_play_services_install_title = 2131886256;
    public static final int common_google_play_services_notification_channel_name = 2131886257;
    public static final int common_google_play_services_notification_ticker = 2131886258;
    public static final int common_google_play_services_unknown_issue = 2131886259;
    public static final int common_google_play_services_unsupported_text = 2131886260;
    public static final int common_google_play_services_update_button = 2131886261;
    public static final int common_google_play_services_update_text = 2131886262;
    public static final int common_google_play_services_update_title = 2131886263;
    public static final int common_google_play_services_updating_text = 2131886264;
    public static final int common_google_play_services_wear_update_text = 2131886265;
    public static final int common_open_on_phone = 2131886266;
    public static final int common_signin_button_text = 2131886267;
    public static final int common_signin_button_text_long = 2131886268;
    public static final int default_notification_content = 2131886334;
    public static final int default_notification_title = 2131886335;
    public static final int fab_transformation_scrim_behavior = 2131886399;
    public static final int fab_transformation_sheet_behavior = 2131886400;
    public static final int fcm_fallback_notification_channel_label = 2131886407;
    public static final int floor_call = 2131886413;
    public static final int hide_bottom_view_on_scroll_behavior = 2131886439;
    public static final int limit_amplification = 2131886481;
    public static final int memo_setup_label = 2131886529;
    public static final int mic_gain = 2131886537;
    public static final int mtrl_chip_close_icon_content_description = 2131886555;
    public static final int native_echo_cancellation = 2131886599;
    public static final int native_echo_delay = 2131886600;
    public static final int native_echo_level = 2131886601;
    public static final int password_toggle_content_description = 2131886664;
    /**
     * The four path_password_ constants take 2131886666 to 2131886669. That leaves 2131886665,
     * between them and password_toggle_content_description, unassigned in this class.
     */
    public static final int path_password_eye = 2131886666;
    public static final int path_password_eye_mask_strike_through = 2131886667;
    public static final int path_password_eye_mask_visible = 2131886668;
    public static final int path_password_strike_through = 2131886669;
    public static final int search_menu_title = 2131886748;
    public static final int spk_gain = 2131886789;
    /**
     * Last name and largest value, 2131886791, which is 709 above the first constant.
     */
    public static final int status_bar_notification_info_overflow = 2131886791;
}
