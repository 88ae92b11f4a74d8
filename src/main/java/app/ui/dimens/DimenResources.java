package app.ui.dimens;

/**
 * Dimension resource ids.
 */
public final class DimenResources {

  // aapt resource value: 0x7f070002
  public static final int abc_action_bar_content_inset_material = 2131165186;
  // aapt resource value: 0x7f070003
  public static final int abc_action_bar_content_inset_with_nav = 2131165187;
  // aapt resource value: 0x7f070004
  public static final int abc_action_bar_default_height_material = 2131165188;
  // aapt resource value: 0x7f070005
  public static final int abc_action_bar_default_padding_end_material = 2131165189;
  // aapt resource value: 0x7f070006
  public static final int abc_action_bar_default_padding_start_material = 2131165190;
  // aapt resource value: 0x7f070007
  public static final int abc_action_bar_elevation_material = 2131165191;
  // aapt resource value: 0x7f070008
  public static final int abc_action_bar_icon_vertical_padding_material = 2131165192;
  // aapt resource value: 0x7f070009
  public static final int abc_action_bar_overflow_padding_end_material = 2131165193;
  // aapt resource value: 0x7f07000a
  public static final int abc_action_bar_overflow_padding_start_material = 2131165194;
  // aapt resource value: 0x7f07000b
  public static final int abc_action_bar_stacked_max_height = 2131165195;
  // aapt resource value: 0x7f07000c
  public static final int abc_action_bar_stacked_tab_max_width = 2131165196;
  // aapt resource value: 0x7f07000d
  public static final int abc_action_bar_subtitle_bottom_margin_material = 2131165197;
  // aapt resource value: 0x7f07000e
  public static final int abc_action_bar_subtitle_top_margin_material = 2131165198;
  // aapt resource value: 0x7f07000f
  public static final int abc_action_button_min_height_material = 2131165199;
  // aapt resource value: 0x7f070010
  public static final int abc_action_button_min_width_material = 2131165200;
  // aapt resource value: 0x7f070011
  public static final int abc_action_button_min_width_overflow_material = 2131165201;
  // aapt resource value: 0x7f070012
  public static final int abc_alert_dialog_button_bar_height = 2131165202;
  // aapt resource value: 0x7f070013
  public static final int abc_alert_dialog_button_dimen = 2131165203;
  // aapt resource value: 0x7f070014
  public static final int abc_button_inset_horizontal_material = 2131165204;
  // aapt resource value: 0x7f070015
  public static final int abc_button_inset_vertical_material = 2131165205;
  // aapt resource value: 0x7f070016
  public static final int abc_button_padding_horizontal_material = 2131165206;
  // aapt resource value: 0x7f070017
  public static final int abc_button_padding_vertical_material = 2131165207;
  // aapt resource value: 0x7f070018
  public static final int abc_cascading_menus_min_smallest_width = 2131165208;
  // aapt resource value: 0x7f070019
  public static final int abc_config_prefDialogWidth = 2131165209;
  // aapt resource value: 0x7f07001a
  public static final int abc_control_corner_material = 2131165210;
  // aapt resource value: 0x7f07001b
  public static final int abc_control_inset_material = 2131165211;
  // aapt resource value: 0x7f07001c
  public static final int abc_control_padding_material = 2131165212;
  // aapt resource value: 0x7f07001d
  public static final int abc_dialog_corner_radius_material = 2131165213;
  // aapt resource value: 0x7f07001e
  public static final int abc_dialog_fixed_height_major = 2131165214;
  // aapt resource value: 0x7f07001f
  public static final int abc_dialog_fixed_height_minor = 2131165215;
  // aapt resource value: 0x7f070020
  public static final int abc_dialog_fixed_width_major = 2131165216;
  // aapt resource value: 0x7f070021
  public static final int abc_dialog_fixed_width_minor = 2131165217;
  // aapt resource value: 0x7f070022
  public static final int abc_dialog_list_padding_bottom_no_buttons = 2131165218;
  // aapt resource value: 0x7f070023
  public static final int abc_dialog_list_padding_top_no_title = 2131165219;
  // aapt resource value: 0x7f070024
  public static final int abc_dialog_min_width_major = 2131165220;
  // aapt resource value: 0x7f070025
  public static final int abc_dialog_min_width_minor = 2131165221;
  // aapt resource value: 0x7f070026
  public static final int abc_dialog_padding_material = 2131165222;
  // aapt resource value: 0x7f070027
  public static final int abc_dialog_padding_top_material = 2131165223;
  // aapt resource value: 0x7f070028
  public static final int abc_dialog_title_divider_material = 2131165224;
  // aapt resource value: 0x7f070029
  public static final int abc_disabled_alpha_material_dark = 2131165225;
  // aapt resource value: 0x7f07002a
  public static final int abc_disabled_alpha_material_light = 2131165226;
  // aapt resource value: 0x7f07002b
  public static final int abc_dropdownitem_icon_width = 2131165227;
  // aapt resource value: 0x7f07002c
  public static final int abc_dropdownitem_text_padding_left = 2131165228;
  // aapt resource value: 0x7f07002d
  public static final int abc_dropdownitem_text_padding_right = 2131165229;
  // aapt resource value: 0x7f07002e
  public static final int abc_edit_text_inset_bottom_material = 2131165230;
  // aapt resource value: 0x7f07002f
  public static final int abc_edit_text_inset_horizontal_material = 2131165231;
  // aapt resource value: 0x7f070030
  public static final int abc_edit_text_inset_top_material = 2131165232;
  // aapt resource value: 0x7f070031
  public static final int abc_floating_window_z = 2131165233;
  // aapt resource value: 0x7f070032
  public static final int abc_list_item_height_large_material = 2131165234;
  // aapt resource value: 0x7f070033
  public static final int abc_list_item_height_material = 2131165235;
  // aapt resource value: 0x7f070034
  public static final int abc_list_item_height_small_material = 2131165236;
  // aapt resource value: 0x7f070035
  public static final int abc_list_item_padding_horizontal_material = 2131165237;
  // aapt resource value: 0x7f070036
  public static final int abc_panel_menu_list_width = 2131165238;
  // aapt resource value: 0x7f070037
  public static final int abc_progress_bar_height_material = 2131165239;
  // aapt resource value: 0x7f070038
  public static final int abc_search_view_preferred_height = 2131165240;
  // aapt resource value: 0x7f070039
  public static final int abc_search_view_preferred_width = 2131165241;
  // aapt resource value: 0x7f07003a
  public static final int abc_seekbar_track_background_height_material = 2131165242;
  // aapt resource value: 0x7f07003b
  public static final int abc_seekbar_track_progress_height_material = 2131165243;
  // aapt resource value: 0x7f07003c
  public static final int abc_select_dialog_padding_start_material = 2131165244;
  // aapt resource value: 0x7f07003d
  public static final int abc_switch_padding = 2131165245;
  // aapt resource value: 0x7f07003e
  public static final int abc_text_size_body_1_material = 2131165246;
  // aapt resource value: 0x7f07003f
  public static final int abc_text_size_body_2_material = 2131165247;
  // aapt resource value: 0x7f070040
  public static final int abc_text_size_button_material = 2131165248;
  // aapt resource value: 0x7f070041
  public static final int abc_text_size_caption_material = 2131165249;
  // aapt resource value: 0x7f070042
  public static final int abc_text_size_display_1_material = 2131165250;
  // aapt resource value: 0x7f070043
  public static final int abc_text_size_display_2_material = 2131165251;
  // aapt resource value: 0x7f070044
  public static final int abc_text_size_display_3_material = 2131165252;
  // aapt resource value: 0x7f070045
  public static final int abc_text_size_display_4_material = 2131165253;
  // aapt resource value: 0x7f070046
  public static final int abc_text_size_headline_material = 2131165254;
  // aapt resource value: 0x7f070047
  public static final int abc_text_size_large_material = 2131165255;
  // aapt resource value: 0x7f070048
  public static final int abc_text_size_medium_material = 2131165256;
  // aapt resource value: 0x7f070049
  public static final int abc_text_size_menu_header_material = 2131165257;
  // aapt resource value: 0x7f07004a
  public static final int abc_text_size_menu_material = 2131165258;
  // aapt resource value: 0x7f07004b
  public static final int abc_text_size_small_material = 2131165259;
  // aapt resource value: 0x7f07004c
  public static final int abc_text_size_subhead_material = 2131165260;
  // aapt resource value: 0x7f07004d
  public static final int abc_text_size_subtitle_material_toolbar = 2131165261;
  // aapt resource value: 0x7f07004e
  public static final int abc_text_size_title_material = 2131165262;
  // aapt resource value: 0x7f07004f
  public static final int abc_text_size_title_material_toolbar = 2131165263;
  // aapt resource value: 0x7f070052
  public static final int action_bar_size = 2131165266;
  // aapt resource value: 0x7f070055
  public static final int appcompat_dialog_background_inset = 2131165269;
  // aapt resource value: 0x7f070070
  public static final int cardview_compat_inset_shadow = 2131165296;
  // aapt resource value: 0x7f070071
  public static final int cardview_default_elevation = 2131165297;
  // aapt resource value: 0x7f070072
  public static final int cardview_default_radius = 2131165298;
  // aapt resource value: 0x7f070079
  public static final int compat_button_inset_horizontal_material = 2131165305;
  // aapt resource value: 0x7f07007a
  public static final int compat_button_inset_vertical_material = 2131165306;
  // aapt resource value: 0x7f07007b
  public static final int compat_button_padding_horizontal_material = 2131165307;
  // aapt resource value: 0x7f07007c
  public static final int compat_button_padding_vertical_material = 2131165308;
  // aapt resource value: 0x7f07007d
  public static final int compat_control_corner_material = 2131165309;
  // aapt resource value: 0x7f07007e
  public static final int compat_notification_large_icon_max_height = 2131165310;
  // aapt resource value: 0x7f07007f
  public static final int compat_notification_large_icon_max_width = 2131165311;
  // aapt resource value: 0x7f070080
  public static final int default_dimension = 2131165312;
  /**
   * This field has no initializer and gets its value in the static block at the end of the class.
   * Because of that it is not a compile-time constant. Other classes read it at run time instead
   * of having 2131165314 copied into their own bytecode. It also cannot be used as a switch case
   * label or as an annotation element value, unlike the fields declared with "= value". The static
   * block sets it to 2131165314, which is 0x7f070082. That is two above default_dimension
   * (0x7f070080), so the order by name and the order by id still agree here.
   */
  public static final int design_appbar_elevation;
  // aapt resource value: 0x7f070083
  public static final int design_bottom_navigation_active_item_max_width = 2131165315;
  // aapt resource value: 0x7f070084
  public static final int design_bottom_navigation_active_item_min_width = 2131165316;
  // aapt resource value: 0x7f070085
  public static final int design_bottom_navigation_active_text_size = 2131165317;
  // aapt resource value: 0x7f070086
  public static final int design_bottom_navigation_elevation = 2131165318;
  // aapt resource value: 0x7f070087
  public static final int design_bottom_navigation_height = 2131165319;
  // aapt resource value: 0x7f070088
  public static final int design_bottom_navigation_icon_size = 2131165320;
  // aapt resource value: 0x7f070089
  public static final int design_bottom_navigation_item_max_width = 2131165321;
  // aapt resource value: 0x7f07008a
  public static final int design_bottom_navigation_item_min_width = 2131165322;
  // aapt resource value: 0x7f07008b
  public static final int design_bottom_navigation_margin = 2131165323;
  // aapt resource value: 0x7f07008c
  public static final int design_bottom_navigation_shadow_height = 2131165324;
  // aapt resource value: 0x7f07008d
  public static final int design_bottom_navigation_text_size = 2131165325;
  // aapt resource value: 0x7f07008e
  public static final int design_bottom_sheet_elevation = 2131165326;
  // aapt resource value: 0x7f07008f
  public static final int design_bottom_sheet_modal_elevation = 2131165327;
  /**
   * A blank final must be assigned exactly once in the static block. Dropping that assignment, or
   * making a second one, stops the class from compiling. The value set there is 2131165328
   * (0x7f070090), one above design_bottom_sheet_modal_elevation at 0x7f07008f.
   */
  public static final int design_bottom_sheet_peek_height_min;
  // aapt resource value: 0x7f070091
  public static final int design_fab_border_width = 2131165329;
  // aapt resource value: 0x7f070092
  public static final int design_fab_elevation = 2131165330;
  // aapt resource value: 0x7f070093
  public static final int design_fab_image_size = 2131165331;
  /**
   * The static block sets this to 2131165332 (0x7f070094). The next field gets 0x7f070095, so the
   * two ids are adjacent.
   */
  public static final int design_fab_size_mini;
  /**
   * Set in the static block to 2131165333 (0x7f070095). It is one above design_fab_size_mini and
   * one below design_fab_translation_z_hovered_focused (0x7f070096).
   */
  public static final int design_fab_size_normal;
  // aapt resource value: 0x7f070096
  public static final int design_fab_translation_z_hovered_focused = 2131165334;
  // aapt resource value: 0x7f070097
  public static final int design_fab_translation_z_pressed = 2131165335;
  // aapt resource value: 0x7f070098
  public static final int design_navigation_elevation = 2131165336;
  // aapt resource value: 0x7f070099
  public static final int design_navigation_icon_padding = 2131165337;
  /**
   * Until the static block runs, this field still holds 0. A static field initializer placed above
   * that block and reading these fields would see 0 rather than the id. The static block is last
   * and every assignment there is a plain literal, so no code in this class reads them early. Its
   * value is 2131165338 (0x7f07009a).
   */
  public static final int design_navigation_icon_size;
  // aapt resource value: 0x7f07009b
  public static final int design_navigation_item_horizontal_padding = 2131165339;
  // aapt resource value: 0x7f07009c
  public static final int design_navigation_item_icon_padding = 2131165340;
  // aapt resource value: 0x7f07009d
  public static final int design_navigation_max_width = 2131165341;
  // aapt resource value: 0x7f07009e
  public static final int design_navigation_padding_bottom = 2131165342;
  // aapt resource value: 0x7f07009f
  public static final int design_navigation_separator_vertical_padding = 2131165343;
  // aapt resource value: 0x7f0700a0
  public static final int design_snackbar_action_inline_max_width = 2131165344;
  // aapt resource value: 0x7f0700a1
  public static final int design_snackbar_action_text_color_alpha = 2131165345;
  // aapt resource value: 0x7f0700a2
  public static final int design_snackbar_background_corner_radius = 2131165346;
  // aapt resource value: 0x7f0700a3
  public static final int design_snackbar_elevation = 2131165347;
  // aapt resource value: 0x7f0700a4
  public static final int design_snackbar_extra_spacing_horizontal = 2131165348;
  // aapt resource value: 0x7f0700a5
  public static final int design_snackbar_max_width = 2131165349;
  // aapt resource value: 0x7f0700a6
  public static final int design_snackbar_min_width = 2131165350;
  // aapt resource value: 0x7f0700a7
  public static final int design_snackbar_padding_horizontal = 2131165351;
  /**
   * Whether a field is assigned at its declaration or in the static block, the hex in its comment
   * and the decimal literal must name the same number. For this field that is 0x7f0700a8, which is
   * 2131165352.
   */
  public static final int design_snackbar_padding_vertical;
  /**
   * Set in the static block to 2131165353 (0x7f0700a9), right after
   * design_snackbar_padding_vertical.
   */
  public static final int design_snackbar_padding_vertical_2lines;
  // aapt resource value: 0x7f0700aa
  public static final int design_snackbar_text_size = 2131165354;
  // aapt resource value: 0x7f0700ab
  public static final int design_tab_max_width = 2131165355;
  /**
   * Set in the static block to 2131165356 (0x7f0700ac). It sits between design_tab_max_width
   * (0x7f0700ab) and design_tab_text_size (0x7f0700ad), which both keep their values at the
   * declaration.
   */
  public static final int design_tab_scrollable_min_width;
  // aapt resource value: 0x7f0700ad
  public static final int design_tab_text_size = 2131165357;
  /**
   * Set in the static block to 2131165358 (0x7f0700ae).
   */
  public static final int design_tab_text_size_2line;
  /**
   * Set in the static block to 2131165359 (0x7f0700af). The next field,
   * disabled_alpha_material_dark, is 0x7f0700b6, so the ids in between have no field in this
   * class.
   */
  public static final int design_textinput_caption_translate_y;
  // aapt resource value: 0x7f0700b6
  public static final int disabled_alpha_material_dark = 2131165366;
  // aapt resource value: 0x7f0700b7
  public static final int disabled_alpha_material_light = 2131165367;
  // aapt resource value: 0x7f0700be
  public static final int fastscroll_default_thickness = 2131165374;
  // aapt resource value: 0x7f0700bf
  public static final int fastscroll_margin = 2131165375;
  // aapt resource value: 0x7f0700c0
  public static final int fastscroll_minimum_range = 2131165376;
  // aapt resource value: 0x7f0700c6
  public static final int highlight_alpha_material_colored = 2131165382;
  // aapt resource value: 0x7f0700c7
  public static final int highlight_alpha_material_dark = 2131165383;
  // aapt resource value: 0x7f0700c8
  public static final int highlight_alpha_material_light = 2131165384;
  // aapt resource value: 0x7f0700c9
  public static final int hint_alpha_material_dark = 2131165385;
  // aapt resource value: 0x7f0700ca
  public static final int hint_alpha_material_light = 2131165386;
  // aapt resource value: 0x7f0700cb
  public static final int hint_pressed_alpha_material_dark = 2131165387;
  // aapt resource value: 0x7f0700cc
  public static final int hint_pressed_alpha_material_light = 2131165388;
  // aapt resource value: 0x7f0700cf
  public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165391;
  // aapt resource value: 0x7f0700d0
  public static final int item_touch_helper_swipe_escape_max_velocity = 2131165392;
  // aapt resource value: 0x7f0700d1
  public static final int item_touch_helper_swipe_escape_velocity = 2131165393;
  // aapt resource value: 0x7f0700e0
  public static final int material_emphasis_disabled = 2131165408;
  // aapt resource value: 0x7f0700e1
  public static final int material_emphasis_high_type = 2131165409;
  // aapt resource value: 0x7f0700e2
  public static final int material_emphasis_medium = 2131165410;
  // aapt resource value: 0x7f0700e3
  public static final int material_text_view_test_line_height = 2131165411;
  // aapt resource value: 0x7f0700e4
  public static final int material_text_view_test_line_height_override = 2131165412;
  // aapt resource value: 0x7f0700e7
  public static final int mtrl_alert_dialog_background_inset_bottom = 2131165415;
  // aapt resource value: 0x7f0700e8
  public static final int mtrl_alert_dialog_background_inset_end = 2131165416;
  // aapt resource value: 0x7f0700e9
  public static final int mtrl_alert_dialog_background_inset_start = 2131165417;
  // aapt resource value: 0x7f0700ea
  public static final int mtrl_alert_dialog_background_inset_top = 2131165418;
  // aapt resource value: 0x7f0700eb
  public static final int mtrl_alert_dialog_picker_background_inset = 2131165419;
  /**
   * This field and the next three take 0x7f0700ec through 0x7f0700ef in the static block
   * (2131165420 to 2131165423). That run continues straight into mtrl_badge_text_size at
   * 0x7f0700f0, which is assigned at its declaration. How a field is assigned does not change
   * where its id falls in the sequence.
   */
  public static final int mtrl_badge_horizontal_edge_offset;
  /**
   * Set in the static block to 2131165421 (0x7f0700ed).
   */
  public static final int mtrl_badge_long_text_horizontal_padding;
  /**
   * Set in the static block to 2131165422 (0x7f0700ee).
   */
  public static final int mtrl_badge_radius;
  /**
   * Set in the static block to 2131165423 (0x7f0700ef).
   */
  public static final int mtrl_badge_text_horizontal_edge_offset;
  // aapt resource value: 0x7f0700f0
  public static final int mtrl_badge_text_size = 2131165424;
  /**
   * Set in the static block to 2131165425 (0x7f0700f1), between mtrl_badge_text_size (0x7f0700f0)
   * and mtrl_bottomappbar_fabOffsetEndMode (0x7f0700f2).
   */
  public static final int mtrl_badge_with_text_radius;
  // aapt resource value: 0x7f0700f2
  public static final int mtrl_bottomappbar_fabOffsetEndMode = 2131165426;
  /**
   * Set in the static block to 2131165427 (0x7f0700f3).
   */
  public static final int mtrl_bottomappbar_fab_bottom_margin;
  // aapt resource value: 0x7f0700f4
  public static final int mtrl_bottomappbar_fab_cradle_margin = 2131165428;
  // aapt resource value: 0x7f0700f5
  public static final int mtrl_bottomappbar_fab_cradle_rounded_corner_radius = 2131165429;
  // aapt resource value: 0x7f0700f6
  public static final int mtrl_bottomappbar_fab_cradle_vertical_offset = 2131165430;
  // aapt resource value: 0x7f0700f7
  public static final int mtrl_bottomappbar_height = 2131165431;
  // aapt resource value: 0x7f0700f8
  public static final int mtrl_btn_corner_radius = 2131165432;
  // aapt resource value: 0x7f0700f9
  public static final int mtrl_btn_dialog_btn_min_width = 2131165433;
  // aapt resource value: 0x7f0700fa
  public static final int mtrl_btn_disabled_elevation = 2131165434;
  // aapt resource value: 0x7f0700fb
  public static final int mtrl_btn_disabled_z = 2131165435;
  // aapt resource value: 0x7f0700fc
  public static final int mtrl_btn_elevation = 2131165436;
  // aapt resource value: 0x7f0700fd
  public static final int mtrl_btn_focused_z = 2131165437;
  // aapt resource value: 0x7f0700fe
  public static final int mtrl_btn_hovered_z = 2131165438;
  // aapt resource value: 0x7f0700ff
  public static final int mtrl_btn_icon_btn_padding_left = 2131165439;
  // aapt resource value: 0x7f070100
  public static final int mtrl_btn_icon_padding = 2131165440;
  // aapt resource value: 0x7f070101
  public static final int mtrl_btn_inset = 2131165441;
  // aapt resource value: 0x7f070102
  public static final int mtrl_btn_letter_spacing = 2131165442;
  // aapt resource value: 0x7f070103
  public static final int mtrl_btn_padding_bottom = 2131165443;
  // aapt resource value: 0x7f070104
  public static final int mtrl_btn_padding_left = 2131165444;
  // aapt resource value: 0x7f070105
  public static final int mtrl_btn_padding_right = 2131165445;
  // aapt resource value: 0x7f070106
  public static final int mtrl_btn_padding_top = 2131165446;
  // aapt resource value: 0x7f070107
  public static final int mtrl_btn_pressed_z = 2131165447;
  // aapt resource value: 0x7f070108
  public static final int mtrl_btn_stroke_size = 2131165448;
  // aapt resource value: 0x7f070109
  public static final int mtrl_btn_text_btn_icon_padding = 2131165449;
  // aapt resource value: 0x7f07010a
  public static final int mtrl_btn_text_btn_padding_left = 2131165450;
  // aapt resource value: 0x7f07010b
  public static final int mtrl_btn_text_btn_padding_right = 2131165451;
  // aapt resource value: 0x7f07010c
  public static final int mtrl_btn_text_size = 2131165452;
  // aapt resource value: 0x7f07010d
  public static final int mtrl_btn_z = 2131165453;
  // aapt resource value: 0x7f07010e
  public static final int mtrl_calendar_action_height = 2131165454;
  // aapt resource value: 0x7f07010f
  public static final int mtrl_calendar_action_padding = 2131165455;
  // aapt resource value: 0x7f070110
  public static final int mtrl_calendar_bottom_padding = 2131165456;
  // aapt resource value: 0x7f070111
  public static final int mtrl_calendar_content_padding = 2131165457;
  // aapt resource value: 0x7f070112
  public static final int mtrl_calendar_day_corner = 2131165458;
  /**
   * Set in the static block to 2131165459 (0x7f070113). Changing this value only requires
   * recompiling this class, since readers do not inline it. Changing a field assigned at its
   * declaration also requires recompiling every class that uses it.
   */
  public static final int mtrl_calendar_day_height;
  // aapt resource value: 0x7f070114
  public static final int mtrl_calendar_day_horizontal_padding = 2131165460;
  // aapt resource value: 0x7f070115
  public static final int mtrl_calendar_day_today_stroke = 2131165461;
  // aapt resource value: 0x7f070116
  public static final int mtrl_calendar_day_vertical_padding = 2131165462;
  // aapt resource value: 0x7f070117
  public static final int mtrl_calendar_day_width = 2131165463;
  // aapt resource value: 0x7f070118
  public static final int mtrl_calendar_days_of_week_height = 2131165464;
  // aapt resource value: 0x7f070119
  public static final int mtrl_calendar_dialog_background_inset = 2131165465;
  // aapt resource value: 0x7f07011a
  public static final int mtrl_calendar_header_content_padding = 2131165466;
  // aapt resource value: 0x7f07011b
  public static final int mtrl_calendar_header_content_padding_fullscreen = 2131165467;
  // aapt resource value: 0x7f07011c
  public static final int mtrl_calendar_header_divider_thickness = 2131165468;
  // aapt resource value: 0x7f07011d
  public static final int mtrl_calendar_header_height = 2131165469;
  // aapt resource value: 0x7f07011e
  public static final int mtrl_calendar_header_height_fullscreen = 2131165470;
  // aapt resource value: 0x7f07011f
  public static final int mtrl_calendar_header_selection_line_height = 2131165471;
  // aapt resource value: 0x7f070120
  public static final int mtrl_calendar_header_text_padding = 2131165472;
  // aapt resource value: 0x7f070121
  public static final int mtrl_calendar_header_toggle_margin_bottom = 2131165473;
  // aapt resource value: 0x7f070122
  public static final int mtrl_calendar_header_toggle_margin_top = 2131165474;
  // aapt resource value: 0x7f070123
  public static final int mtrl_calendar_landscape_header_width = 2131165475;
  // aapt resource value: 0x7f070124
  public static final int mtrl_calendar_maximum_default_fullscreen_minor_axis = 2131165476;
  // aapt resource value: 0x7f070125
  public static final int mtrl_calendar_month_horizontal_padding = 2131165477;
  // aapt resource value: 0x7f070126
  public static final int mtrl_calendar_month_vertical_padding = 2131165478;
  // aapt resource value: 0x7f070127
  public static final int mtrl_calendar_navigation_bottom_padding = 2131165479;
  // aapt resource value: 0x7f070128
  public static final int mtrl_calendar_navigation_height = 2131165480;
  // aapt resource value: 0x7f070129
  public static final int mtrl_calendar_navigation_top_padding = 2131165481;
  // aapt resource value: 0x7f07012a
  public static final int mtrl_calendar_pre_l_text_clip_padding = 2131165482;
  // aapt resource value: 0x7f07012b
  public static final int mtrl_calendar_selection_baseline_to_top_fullscreen = 2131165483;
  // aapt resource value: 0x7f07012c
  public static final int mtrl_calendar_selection_text_baseline_to_bottom = 2131165484;
  // aapt resource value: 0x7f07012d
  public static final int mtrl_calendar_selection_text_baseline_to_bottom_fullscreen = 2131165485;
  // aapt resource value: 0x7f07012e
  public static final int mtrl_calendar_selection_text_baseline_to_top = 2131165486;
  // aapt resource value: 0x7f07012f
  public static final int mtrl_calendar_text_input_padding_top = 2131165487;
  // aapt resource value: 0x7f070130
  public static final int mtrl_calendar_title_baseline_to_top = 2131165488;
  // aapt resource value: 0x7f070131
  public static final int mtrl_calendar_title_baseline_to_top_fullscreen = 2131165489;
  // aapt resource value: 0x7f070132
  public static final int mtrl_calendar_year_corner = 2131165490;
  // aapt resource value: 0x7f070133
  public static final int mtrl_calendar_year_height = 2131165491;
  // aapt resource value: 0x7f070134
  public static final int mtrl_calendar_year_horizontal_padding = 2131165492;
  // aapt resource value: 0x7f070135
  public static final int mtrl_calendar_year_vertical_padding = 2131165493;
  // aapt resource value: 0x7f070136
  public static final int mtrl_calendar_year_width = 2131165494;
  // aapt resource value: 0x7f070137
  public static final int mtrl_card_checked_icon_margin = 2131165495;
  // aapt resource value: 0x7f070138
  public static final int mtrl_card_checked_icon_size = 2131165496;
  // aapt resource value: 0x7f070139
  public static final int mtrl_card_corner_radius = 2131165497;
  // aapt resource value: 0x7f07013a
  public static final int mtrl_card_dragged_z = 2131165498;
  // aapt resource value: 0x7f07013b
  public static final int mtrl_card_elevation = 2131165499;
  // aapt resource value: 0x7f07013c
  public static final int mtrl_card_spacing = 2131165500;
  // aapt resource value: 0x7f07013d
  public static final int mtrl_chip_pressed_translation_z = 2131165501;
  // aapt resource value: 0x7f07013e
  public static final int mtrl_chip_text_size = 2131165502;
  /**
   * Set in the static block to 2131165503 (0x7f07013f). This is one above mtrl_chip_text_size
   * (0x7f07013e).
   */
  public static final int mtrl_edittext_rectangle_top_offset;
  /**
   * Set in the static block to 2131165504 (0x7f070140).
   */
  public static final int mtrl_exposed_dropdown_menu_popup_elevation;
  // aapt resource value: 0x7f070141
  public static final int mtrl_exposed_dropdown_menu_popup_vertical_offset = 2131165505;
  /**
   * Set in the static block to 2131165506 (0x7f070142). This is one above
   * mtrl_exposed_dropdown_menu_popup_vertical_offset, which keeps 0x7f070141 at its declaration.
   */
  public static final int mtrl_exposed_dropdown_menu_popup_vertical_padding;
  // aapt resource value: 0x7f070143
  public static final int mtrl_extended_fab_bottom_padding = 2131165507;
  // aapt resource value: 0x7f070144
  public static final int mtrl_extended_fab_corner_radius = 2131165508;
  // aapt resource value: 0x7f070145
  public static final int mtrl_extended_fab_disabled_elevation = 2131165509;
  // aapt resource value: 0x7f070146
  public static final int mtrl_extended_fab_disabled_translation_z = 2131165510;
  // aapt resource value: 0x7f070147
  public static final int mtrl_extended_fab_elevation = 2131165511;
  // aapt resource value: 0x7f070148
  public static final int mtrl_extended_fab_end_padding = 2131165512;
  // aapt resource value: 0x7f070149
  public static final int mtrl_extended_fab_end_padding_icon = 2131165513;
  // aapt resource value: 0x7f07014a
  public static final int mtrl_extended_fab_icon_size = 2131165514;
  // aapt resource value: 0x7f07014b
  public static final int mtrl_extended_fab_icon_text_spacing = 2131165515;
  // aapt resource value: 0x7f07014c
  public static final int mtrl_extended_fab_min_height = 2131165516;
  // aapt resource value: 0x7f07014d
  public static final int mtrl_extended_fab_min_width = 2131165517;
  // aapt resource value: 0x7f07014e
  public static final int mtrl_extended_fab_start_padding = 2131165518;
  // aapt resource value: 0x7f07014f
  public static final int mtrl_extended_fab_start_padding_icon = 2131165519;
  // aapt resource value: 0x7f070150
  public static final int mtrl_extended_fab_top_padding = 2131165520;
  // aapt resource value: 0x7f070151
  public static final int mtrl_extended_fab_translation_z_base = 2131165521;
  // aapt resource value: 0x7f070152
  public static final int mtrl_extended_fab_translation_z_hovered_focused = 2131165522;
  // aapt resource value: 0x7f070153
  public static final int mtrl_extended_fab_translation_z_pressed = 2131165523;
  // aapt resource value: 0x7f070154
  public static final int mtrl_fab_elevation = 2131165524;
  /**
   * Set in the static block to 2131165525 (0x7f070155).
   */
  public static final int mtrl_fab_min_touch_target;
  // aapt resource value: 0x7f070156
  public static final int mtrl_fab_translation_z_hovered_focused = 2131165526;
  // aapt resource value: 0x7f070157
  public static final int mtrl_fab_translation_z_pressed = 2131165527;
  // aapt resource value: 0x7f070158
  public static final int mtrl_high_ripple_default_alpha = 2131165528;
  // aapt resource value: 0x7f070159
  public static final int mtrl_high_ripple_focused_alpha = 2131165529;
  // aapt resource value: 0x7f07015a
  public static final int mtrl_high_ripple_hovered_alpha = 2131165530;
  // aapt resource value: 0x7f07015b
  public static final int mtrl_high_ripple_pressed_alpha = 2131165531;
  // aapt resource value: 0x7f07015c
  public static final int mtrl_large_touch_target = 2131165532;
  // aapt resource value: 0x7f07015d
  public static final int mtrl_low_ripple_default_alpha = 2131165533;
  // aapt resource value: 0x7f07015e
  public static final int mtrl_low_ripple_focused_alpha = 2131165534;
  // aapt resource value: 0x7f07015f
  public static final int mtrl_low_ripple_hovered_alpha = 2131165535;
  // aapt resource value: 0x7f070160
  public static final int mtrl_low_ripple_pressed_alpha = 2131165536;
  /**
   * Set in the static block to 2131165537 (0x7f070161).
   */
  public static final int mtrl_min_touch_target_size;
  // aapt resource value: 0x7f070162
  public static final int mtrl_navigation_elevation = 2131165538;
  // aapt resource value: 0x7f070163
  public static final int mtrl_navigation_item_horizontal_padding = 2131165539;
  // aapt resource value: 0x7f070164
  public static final int mtrl_navigation_item_icon_padding = 2131165540;
  // aapt resource value: 0x7f070165
  public static final int mtrl_navigation_item_icon_size = 2131165541;
  // aapt resource value: 0x7f070166
  public static final int mtrl_navigation_item_shape_horizontal_margin = 2131165542;
  // aapt resource value: 0x7f070167
  public static final int mtrl_navigation_item_shape_vertical_margin = 2131165543;
  // aapt resource value: 0x7f070168
  public static final int mtrl_shape_corner_size_large_component = 2131165544;
  // aapt resource value: 0x7f070169
  public static final int mtrl_shape_corner_size_medium_component = 2131165545;
  /**
   * Set in the static block to 2131165546 (0x7f07016a), between the medium component size
   * (0x7f070169) and mtrl_slider_halo_radius (0x7f07016b).
   */
  public static final int mtrl_shape_corner_size_small_component;
  // aapt resource value: 0x7f07016b
  public static final int mtrl_slider_halo_radius = 2131165547;
  // aapt resource value: 0x7f07016c
  public static final int mtrl_slider_label_padding = 2131165548;
  // aapt resource value: 0x7f07016d
  public static final int mtrl_slider_label_radius = 2131165549;
  // aapt resource value: 0x7f07016e
  public static final int mtrl_slider_label_square_side = 2131165550;
  // aapt resource value: 0x7f07016f
  public static final int mtrl_slider_thumb_elevation = 2131165551;
  // aapt resource value: 0x7f070170
  public static final int mtrl_slider_thumb_radius = 2131165552;
  // aapt resource value: 0x7f070171
  public static final int mtrl_slider_track_height = 2131165553;
  // aapt resource value: 0x7f070172
  public static final int mtrl_slider_track_side_padding = 2131165554;
  // aapt resource value: 0x7f070173
  public static final int mtrl_slider_track_top = 2131165555;
  // aapt resource value: 0x7f070174
  public static final int mtrl_slider_widget_height = 2131165556;
  // aapt resource value: 0x7f070175
  public static final int mtrl_snackbar_action_text_color_alpha = 2131165557;
  /**
   * Set in the static block to 2131165558 (0x7f070176).
   */
  public static final int mtrl_snackbar_background_corner_radius;
  // aapt resource value: 0x7f070177
  public static final int mtrl_snackbar_background_overlay_color_alpha = 2131165559;
  // aapt resource value: 0x7f070178
  public static final int mtrl_snackbar_margin = 2131165560;
  // aapt resource value: 0x7f070179
  public static final int mtrl_switch_thumb_elevation = 2131165561;
  // aapt resource value: 0x7f07017a
  public static final int mtrl_textinput_box_corner_radius_medium = 2131165562;
  // aapt resource value: 0x7f07017b
  public static final int mtrl_textinput_box_corner_radius_small = 2131165563;
  /**
   * This field and the next three take 0x7f07017c through 0x7f07017f in the static block
   * (2131165564 to 2131165567). Every value in this class shares the upper half 0x7f07 and is
   * distinct from all the others. Reusing a value would make two names refer to the same id.
   */
  public static final int mtrl_textinput_box_label_cutout_padding;
  /**
   * Set in the static block to 2131165565 (0x7f07017d).
   */
  public static final int mtrl_textinput_box_stroke_width_default;
  /**
   * Set in the static block to 2131165566 (0x7f07017e).
   */
  public static final int mtrl_textinput_box_stroke_width_focused;
  /**
   * Set in the static block to 2131165567 (0x7f07017f). This is one below
   * mtrl_textinput_end_icon_margin_start (0x7f070180).
   */
  public static final int mtrl_textinput_counter_margin_start;
  // aapt resource value: 0x7f070180
  public static final int mtrl_textinput_end_icon_margin_start = 2131165568;
  // aapt resource value: 0x7f070181
  public static final int mtrl_textinput_outline_box_expanded_padding = 2131165569;
  // aapt resource value: 0x7f070182
  public static final int mtrl_textinput_start_icon_margin_end = 2131165570;
  // aapt resource value: 0x7f070183
  public static final int mtrl_toolbar_default_height = 2131165571;
  // aapt resource value: 0x7f070184
  public static final int mtrl_tooltip_arrowSize = 2131165572;
  // aapt resource value: 0x7f070185
  public static final int mtrl_tooltip_cornerSize = 2131165573;
  // aapt resource value: 0x7f070186
  public static final int mtrl_tooltip_minHeight = 2131165574;
  // aapt resource value: 0x7f070187
  public static final int mtrl_tooltip_minWidth = 2131165575;
  // aapt resource value: 0x7f070188
  public static final int mtrl_tooltip_padding = 2131165576;
  // aapt resource value: 0x7f070189
  public static final int mtrl_transition_shared_axis_slide_distance = 2131165577;
  // aapt resource value: 0x7f07018c
  public static final int notification_action_icon_size = 2131165580;
  // aapt resource value: 0x7f07018d
  public static final int notification_action_text_size = 2131165581;
  // aapt resource value: 0x7f07018e
  public static final int notification_big_circle_margin = 2131165582;
  // aapt resource value: 0x7f07018f
  public static final int notification_content_margin_start = 2131165583;
  // aapt resource value: 0x7f070190
  public static final int notification_large_icon_height = 2131165584;
  // aapt resource value: 0x7f070191
  public static final int notification_large_icon_width = 2131165585;
  // aapt resource value: 0x7f070192
  public static final int notification_main_column_padding_top = 2131165586;
  // aapt resource value: 0x7f070193
  public static final int notification_media_narrow_margin = 2131165587;
  // aapt resource value: 0x7f070194
  public static final int notification_right_icon_size = 2131165588;
  // aapt resource value: 0x7f070195
  public static final int notification_right_side_padding_top = 2131165589;
  // aapt resource value: 0x7f070196
  public static final int notification_small_icon_background_padding = 2131165590;
  // aapt resource value: 0x7f070197
  public static final int notification_small_icon_size_as_large = 2131165591;
  // aapt resource value: 0x7f070198
  public static final int notification_subtext_size = 2131165592;
  // aapt resource value: 0x7f070199
  public static final int notification_top_pad = 2131165593;
  // aapt resource value: 0x7f07019a
  public static final int notification_top_pad_large_text = 2131165594;
  // aapt resource value: 0x7f0701b5
  public static final int test_mtrl_calendar_day_cornerSize = 2131165621;
  // aapt resource value: 0x7f0701bf
  public static final int tooltip_corner_radius = 2131165631;
  // aapt resource value: 0x7f0701c0
  public static final int tooltip_horizontal_padding = 2131165632;
  // aapt resource value: 0x7f0701c1
  public static final int tooltip_margin = 2131165633;
  // aapt resource value: 0x7f0701c2
  public static final int tooltip_precise_anchor_extra_offset = 2131165634;
  // aapt resource value: 0x7f0701c3
  public static final int tooltip_precise_anchor_threshold = 2131165635;
  // aapt resource value: 0x7f0701c4
  public static final int tooltip_vertical_padding = 2131165636;
  // aapt resource value: 0x7f0701c5
  public static final int tooltip_y_offset_non_touch = 2131165637;
  // aapt resource value: 0x7f0701c6
  public static final int tooltip_y_offset_touch = 2131165638;

  static {
    // aapt resource value: 0x7f070082
    design_appbar_elevation = 2131165314;
    // aapt resource value: 0x7f070090
    design_bottom_sheet_peek_height_min = 2131165328;
    // aapt resource value: 0x7f070094
    design_fab_size_mini = 2131165332;
    // aapt resource value: 0x7f070095
    design_fab_size_normal = 2131165333;
    // aapt resource value: 0x7f07009a
    design_navigation_icon_size = 2131165338;
    // aapt resource value: 0x7f0700a8
    design_snackbar_padding_vertical = 2131165352;
    // aapt resource value: 0x7f0700a9
    design_snackbar_padding_vertical_2lines = 2131165353;
    // aapt resource value: 0x7f0700ac
    design_tab_scrollable_min_width = 2131165356;
    // aapt resource value: 0x7f0700ae
    design_tab_text_size_2line = 2131165358;
    // aapt resource value: 0x7f0700af
    design_textinput_caption_translate_y = 2131165359;
    // aapt resource value: 0x7f0700ec
    mtrl_badge_horizontal_edge_offset = 2131165420;
    // aapt resource value: 0x7f0700ed
    mtrl_badge_long_text_horizontal_padding = 2131165421;
    // aapt resource value: 0x7f0700ee
    mtrl_badge_radius = 2131165422;
    // aapt resource value: 0x7f0700ef
    mtrl_badge_text_horizontal_edge_offset = 2131165423;
    // aapt resource value: 0x7f0700f1
    mtrl_badge_with_text_radius = 2131165425;
    // aapt resource value: 0x7f0700f3
    mtrl_bottomappbar_fab_bottom_margin = 2131165427;
    // aapt resource value: 0x7f070113
    mtrl_calendar_day_height = 2131165459;
    // aapt resource value: 0x7f07013f
    mtrl_edittext_rectangle_top_offset = 2131165503;
    // aapt resource value: 0x7f070140
    mtrl_exposed_dropdown_menu_popup_elevation = 2131165504;
    // aapt resource value: 0x7f070142
    mtrl_exposed_dropdown_menu_popup_vertical_padding = 2131165506;
    // aapt resource value: 0x7f070155
    mtrl_fab_min_touch_target = 2131165525;
    // aapt resource value: 0x7f070161
    mtrl_min_touch_target_size = 2131165537;
    // aapt resource value: 0x7f07016a
    mtrl_shape_corner_size_small_component = 2131165546;
    // aapt resource value: 0x7f070176
    mtrl_snackbar_background_corner_radius = 2131165558;
    // aapt resource value: 0x7f07017c
    mtrl_textinput_box_label_cutout_padding = 2131165564;
    // aapt resource value: 0x7f07017d
    mtrl_textinput_box_stroke_width_default = 2131165565;
    // aapt resource value: 0x7f07017e
    mtrl_textinput_box_stroke_width_focused = 2131165566;
    // aapt resource value: 0x7f07017f
    mtrl_textinput_counter_margin_start = 2131165567;
  }

  /**
   * Every field is static, so an instance carries no state of its own. Reading a value through an
   * instance gives the same result as reading it through the class name.
   */
  public DimenResources() {}
}
