/*
 * Holds int constants that the UI passes to getString as string resource ids. ArticleAdapter and
 * ArticleDetailFragment read sph_article_display_date_format to build the SimpleDateFormat that
 * renders article dates. ArticleDetailFragment also reads tags for the label placed before the tag
 * list it appends to the article HTML. The class keeps no state and has no behaviour beyond these
 * fields, and the values ascend in declaration order.
 */
package app.news;

/**
 * Declared final with static fields only, so callers only read constants from it. Passing
 * getString an id that names no string resource makes getString throw Resources.NotFoundException,
 * so each value must name a string resource.
 */
public final class StringIds {
    /**
     * Each field is a compile-time constant (static final int with a literal), so Java copies the
     * value into every caller when they are compiled. Changing a value here reaches only code that
     * is recompiled against the new class.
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
     * Values are not contiguous: 2131886108 above is followed by 2131886142 here. No code can
     * derive one id from another by adding an offset, so every id has to be read from its own
     * field.
     */
    public static final int app_name = 2131886142;

    public static final int appbar_scrolling_view_behavior = 2131886147;

    public static final int bottom_sheet_behavior = 2131886183;

    public static final int business_times = 2131886197;

    public static final int character_counter_content_description = 2131886231;

    public static final int character_counter_overflowed_content_description = 2131886232;

    public static final int character_counter_pattern = 2131886233;

    public static final int chip_text = 2131886236;

    public static final int clear_text_end_icon_content_description = 2131886239;

    public static final int error_icon_content_description = 2131886387;

    public static final int exposed_dropdown_menu_content_description = 2131886398;

    public static final int fab_transformation_scrim_behavior = 2131886399;

    public static final int fab_transformation_sheet_behavior = 2131886400;

    public static final int hide_bottom_view_on_scroll_behavior = 2131886439;

    public static final int icon_content_description = 2131886450;

    public static final int mtrl_badge_numberless_content_description = 2131886554;

    public static final int mtrl_chip_close_icon_content_description = 2131886555;

    public static final int mtrl_exceed_max_badge_number_suffix = 2131886557;

    public static final int mtrl_picker_a11y_next_month = 2131886558;

    public static final int mtrl_picker_a11y_prev_month = 2131886559;

    public static final int mtrl_picker_announce_current_selection = 2131886560;

    public static final int mtrl_picker_cancel = 2131886561;

    public static final int mtrl_picker_confirm = 2131886562;

    public static final int mtrl_picker_date_header_selected = 2131886563;

    public static final int mtrl_picker_date_header_title = 2131886564;

    public static final int mtrl_picker_date_header_unselected = 2131886565;

    public static final int mtrl_picker_day_of_week_column_header = 2131886566;

    public static final int mtrl_picker_invalid_format = 2131886567;

    public static final int mtrl_picker_invalid_format_example = 2131886568;

    public static final int mtrl_picker_invalid_format_use = 2131886569;

    public static final int mtrl_picker_invalid_range = 2131886570;

    public static final int mtrl_picker_navigate_to_year_description = 2131886571;

    public static final int mtrl_picker_out_of_range = 2131886572;

    public static final int mtrl_picker_range_header_only_end_selected = 2131886573;

    public static final int mtrl_picker_range_header_only_start_selected = 2131886574;

    public static final int mtrl_picker_range_header_selected = 2131886575;

    public static final int mtrl_picker_range_header_title = 2131886576;

    public static final int mtrl_picker_range_header_unselected = 2131886577;

    public static final int mtrl_picker_save = 2131886578;

    public static final int mtrl_picker_text_input_date_hint = 2131886579;

    public static final int mtrl_picker_text_input_date_range_end_hint = 2131886580;

    public static final int mtrl_picker_text_input_date_range_start_hint = 2131886581;

    public static final int mtrl_picker_text_input_day_abbr = 2131886582;

    public static final int mtrl_picker_text_input_month_abbr = 2131886583;

    public static final int mtrl_picker_text_input_year_abbr = 2131886584;

    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131886585;

    public static final int mtrl_picker_toggle_to_day_selection = 2131886586;

    public static final int mtrl_picker_toggle_to_text_input_mode = 2131886587;

    public static final int mtrl_picker_toggle_to_year_selection = 2131886588;

    public static final int password_toggle_content_description = 2131886664;

    public static final int path_password_eye = 2131886666;

    public static final int path_password_eye_mask_strike_through = 2131886667;

    public static final int path_password_eye_mask_visible = 2131886668;

    public static final int path_password_strike_through = 2131886669;

    public static final int search_menu_title = 2131886748;

    /**
     * Both consumers pass the text behind this id straight to the SimpleDateFormat constructor.
     * That text must therefore be a valid date pattern, or building the adapter or the detail view
     * throws IllegalArgumentException.
     */
    public static final int sph_article_display_date_format = 2131886788;

    public static final int status_bar_notification_info_overflow = 2131886791;

    public static final int strait_times = 2131886792;

    /**
     * ArticleDetailFragment appends this text to the article HTML without escaping, directly
     * before the tags. Any markup in the string is therefore rendered by the WebView rather than
     * shown as text.
     */
    public static final int tags = 2131886801;
}
