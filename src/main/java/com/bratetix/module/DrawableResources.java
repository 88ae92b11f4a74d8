/*
 * Holds integer identifiers for drawable resources as public static final int fields, one per
 * name, so other code can refer to an image, selector, shape or animation by a named number
 * instead of a literal. Most fields get their number at the declaration, which makes them
 * compile-time constants that the compiler copies into every class that reads them. Ten fields are
 * declared blank and receive their numbers in the static initializer at the end of the class.
 * Those ten are read from this class at run time, once it has been initialized.
 */
package com.bratetix.module;

/**
 * Has no instance state and no methods; every member is a static int, so callers go through the
 * class name, e.g. DrawableResources.circle yields 2131230884.
 */
public final class DrawableResources {
  /**
   * Numbers rise in step with the sorted order of the names, starting here at 2131230727 and going
   * up to 2131231290 for the last field.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;

  /**
   * Because the value is a constant expression, the compiler copies 2131230728 into any class that
   * reads this field, so changing a number here only reaches those readers once they are
   * recompiled.
   */
  public static final int abc_action_bar_item_background_material = 2131230728;

  public static final int abc_btn_borderless_material = 2131230729;

  public static final int abc_btn_check_material = 2131230730;

  /**
   * The sequence has holes: 2131230731 lies between abc_btn_check_material (2131230730) and this
   * field (2131230732) and belongs to no field here, so the number after a field cannot be assumed
   * to belong to the next name.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;

  public static final int abc_btn_colored_material = 2131230734;

  public static final int abc_btn_default_mtrl_shape = 2131230735;

  public static final int abc_btn_radio_material = 2131230736;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;

  public static final int abc_cab_background_internal_bg = 2131230742;

  public static final int abc_cab_background_top_material = 2131230743;

  public static final int abc_cab_background_top_mtrl_alpha = 2131230744;

  public static final int abc_control_background_material = 2131230745;

  public static final int abc_dialog_material_background = 2131230746;

  public static final int abc_edit_text_material = 2131230747;

  public static final int abc_ic_ab_back_material = 2131230748;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;

  public static final int abc_ic_clear_material = 2131230750;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;

  public static final int abc_ic_go_search_api_material = 2131230752;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;

  public static final int abc_ic_menu_overflow_material = 2131230755;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;

  public static final int abc_ic_search_api_material = 2131230759;

  public static final int abc_ic_star_black_16dp = 2131230760;

  public static final int abc_ic_star_black_36dp = 2131230761;

  public static final int abc_ic_star_black_48dp = 2131230762;

  public static final int abc_ic_star_half_black_16dp = 2131230763;

  public static final int abc_ic_star_half_black_36dp = 2131230764;

  public static final int abc_ic_star_half_black_48dp = 2131230765;

  public static final int abc_ic_voice_search_api_material = 2131230766;

  public static final int abc_item_background_holo_dark = 2131230767;

  public static final int abc_item_background_holo_light = 2131230768;

  public static final int abc_list_divider_material = 2131230769;

  public static final int abc_list_divider_mtrl_alpha = 2131230770;

  public static final int abc_list_focused_holo = 2131230771;

  public static final int abc_list_longpressed_holo = 2131230772;

  public static final int abc_list_pressed_holo_dark = 2131230773;

  public static final int abc_list_pressed_holo_light = 2131230774;

  public static final int abc_list_selector_background_transition_holo_dark = 2131230775;

  public static final int abc_list_selector_background_transition_holo_light = 2131230776;

  public static final int abc_list_selector_disabled_holo_dark = 2131230777;

  public static final int abc_list_selector_disabled_holo_light = 2131230778;

  public static final int abc_list_selector_holo_dark = 2131230779;

  public static final int abc_list_selector_holo_light = 2131230780;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;

  public static final int abc_popup_background_mtrl_mult = 2131230782;

  public static final int abc_ratingbar_indicator_material = 2131230783;

  public static final int abc_ratingbar_material = 2131230784;

  public static final int abc_ratingbar_small_material = 2131230785;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;

  public static final int abc_scrubber_track_mtrl_alpha = 2131230790;

  public static final int abc_seekbar_thumb_material = 2131230791;

  public static final int abc_seekbar_tick_mark_material = 2131230792;

  public static final int abc_seekbar_track_material = 2131230793;

  public static final int abc_spinner_mtrl_am_alpha = 2131230794;

  public static final int abc_spinner_textfield_background_material = 2131230795;

  public static final int abc_switch_thumb_material = 2131230796;

  public static final int abc_switch_track_mtrl_alpha = 2131230797;

  public static final int abc_tab_indicator_material = 2131230798;

  public static final int abc_tab_indicator_mtrl_alpha = 2131230799;

  public static final int abc_text_cursor_material = 2131230800;

  public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;

  public static final int abc_text_select_handle_left_mtrl_light = 2131230802;

  public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;

  public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;

  public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;

  public static final int abc_text_select_handle_right_mtrl_light = 2131230806;

  public static final int abc_textfield_activated_mtrl_alpha = 2131230807;

  public static final int abc_textfield_default_mtrl_alpha = 2131230808;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;

  public static final int abc_textfield_search_material = 2131230811;

  public static final int abc_vector_test = 2131230812;

  public static final int answer_button_comelit = 2131230816;

  public static final int avd_hide_password = 2131230821;

  public static final int avd_show_password = 2131230822;

  /**
   * Blank final: it has no value here and must be assigned exactly once in the static block below.
   * It is therefore not a compile-time constant, cannot be a switch case label, and a new number
   * reaches readers without recompiling them.
   */
  public static final int call_busy;

  public static final int call_diverted;

  public static final int call_ended;

  /**
   * Gets 2131230882 in the static block, one above call_ended's 2131230881, so the blank fields
   * fit into the same rising sequence as the declared ones.
   */
  public static final int call_noanswer;

  /**
   * The number jumps from call_noanswer's 2131230882 to 2131230884 here, leaving 2131230883 unused
   * in this class.
   */
  public static final int circle = 2131230884;

  public static final int close_button_comelit = 2131230885;

  public static final int common_full_open_on_phone = 2131230887;

  public static final int common_google_signin_btn_icon_dark = 2131230888;

  public static final int common_google_signin_btn_icon_dark_focused = 2131230889;

  public static final int common_google_signin_btn_icon_dark_normal = 2131230890;

  public static final int common_google_signin_btn_icon_dark_normal_background = 2131230891;

  public static final int common_google_signin_btn_icon_disabled = 2131230892;

  public static final int common_google_signin_btn_icon_light = 2131230893;

  public static final int common_google_signin_btn_icon_light_focused = 2131230894;

  public static final int common_google_signin_btn_icon_light_normal = 2131230895;

  public static final int common_google_signin_btn_icon_light_normal_background = 2131230896;

  public static final int common_google_signin_btn_text_dark = 2131230897;

  public static final int common_google_signin_btn_text_dark_focused = 2131230898;

  public static final int common_google_signin_btn_text_dark_normal = 2131230899;

  public static final int common_google_signin_btn_text_dark_normal_background = 2131230900;

  public static final int common_google_signin_btn_text_disabled = 2131230901;

  public static final int common_google_signin_btn_text_light = 2131230902;

  public static final int common_google_signin_btn_text_light_focused = 2131230903;

  public static final int common_google_signin_btn_text_light_normal = 2131230904;

  public static final int common_google_signin_btn_text_light_normal_background = 2131230905;

  /**
   * After this field the sequence jumps from 2131230906 to 2131230915, a gap of nine.
   */
  public static final int confermation_white_button = 2131230906;

  public static final int design_bottom_navigation_item_background = 2131230915;

  public static final int design_fab_background = 2131230916;

  public static final int design_ic_visibility = 2131230917;

  public static final int design_ic_visibility_off = 2131230918;

  public static final int design_password_eye = 2131230919;

  public static final int design_snackbar_background = 2131230920;

  public static final int ext_unit_icon_comelit = 2131230937;

  public static final int googleg_disabled_color_18 = 2131230939;

  public static final int googleg_standard_color_18 = 2131230940;

  /**
   * Assigned 2131230962 in the static block, in order before ic_call_grey's declared 2131230965,
   * so blank and initialized fields share one numbered list.
   */
  public static final int ic_call_end_red;

  public static final int ic_call_end_white;

  public static final int ic_call_green;

  /**
   * The only ic_call_ field whose number is fixed at the declaration, so unlike its four
   * neighbours it is inlined into readers at compile time.
   */
  public static final int ic_call_grey = 2131230965;

  /**
   * Its later number, 2131230966, fills the slot between ic_call_grey (2131230965) and
   * ic_camera_off_black (2131230967).
   */
  public static final int ic_call_white;

  public static final int ic_camera_off_black = 2131230967;

  public static final int ic_camera_on_black = 2131230968;

  public static final int ic_close_white = 2131230969;

  public static final int ic_key_blue = 2131230973;

  public static final int ic_key_white = 2131230974;

  public static final int ic_loop_black = 2131230981;

  /**
   * Blank like the call fields; the static block gives it 2131230982 and ic_mic_white 2131230983.
   */
  public static final int ic_mic_off_white;

  public static final int ic_mic_white;

  /**
   * Starts at 2131230985, so 2131230984, just above ic_mic_white, is unused here.
   */
  public static final int ic_mtrl_chip_checked_black = 2131230985;

  public static final int ic_mtrl_chip_checked_circle = 2131230986;

  public static final int ic_mtrl_chip_close_circle = 2131230987;

  public static final int ic_person_white = 2131230988;

  public static final int ic_rec_circle_red = 2131230991;

  public static final int ic_rec_square_red = 2131230992;

  /**
   * The sequence jumps from ic_rec_square_red's 2131230992 to 2131231116 here, the widest gap in
   * the class.
   */
  public static final int key_button_comelit = 2131231116;

  public static final int left_arrow_white = 2131231117;

  public static final int mic_off_button_comelit = 2131231149;

  public static final int mic_on_button_comelit = 2131231150;

  public static final int mtrl_tabs_default_indicator = 2131231160;

  public static final int navigation_empty_icon = 2131231164;

  public static final int notification_action_background = 2131231167;

  public static final int notification_bg = 2131231168;

  public static final int notification_bg_low = 2131231169;

  public static final int notification_bg_low_normal = 2131231170;

  public static final int notification_bg_low_pressed = 2131231171;

  public static final int notification_bg_normal = 2131231172;

  public static final int notification_bg_normal_pressed = 2131231173;

  public static final int notification_icon_background = 2131231174;

  public static final int notification_template_icon_bg = 2131231175;

  public static final int notification_template_icon_low_bg = 2131231176;

  public static final int notification_tile_bg = 2131231177;

  public static final int notify_panel_notification_icon_bg = 2131231178;

  public static final int rec_button_off_comelit = 2131231185;

  public static final int rec_button_on_comelit = 2131231186;

  public static final int release_button_comelit = 2131231190;

  public static final int tooltip_frame_dark = 2131231281;

  public static final int tooltip_frame_light = 2131231282;

  public static final int transparent = 2131231283;

  public static final int virtual_button_1 = 2131231284;

  public static final int virtual_button_1_sel = 2131231285;

  public static final int virtual_button_2 = 2131231286;

  public static final int virtual_button_2_sel = 2131231287;

  /**
   * Highest number in the class, 2131231290; a new field appended in sorted order would normally
   * sit above it.
   */
  public static final int x_close_white = 2131231290;

  static {
    // Runs once when the class is initialized. Each blank final above must be assigned exactly
    // once here, so dropping a line or adding a second assignment to the same field stops
    // compilation.
    call_busy = 2131230879;
    call_diverted = 2131230880;
    call_ended = 2131230881;
    call_noanswer = 2131230882;
    // None of these assignments reads another field, so their order within the block does not
    // change any value.
    ic_call_end_red = 2131230962;
    ic_call_end_white = 2131230963;
    ic_call_green = 2131230964;
    ic_call_white = 2131230966;
    ic_mic_off_white = 2131230982;
    // Last of the ten assignments; once the block completes, every blank field holds its number
    // and none can be changed again.
    ic_mic_white = 2131230983;
  }
}
