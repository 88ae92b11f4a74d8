/*
 * Holds integer identifiers for views and for named layout, animation and drawing options as
 * public static final int fields, one per name, so code can look elements up by a named number.
 * Numbers rise with the names in sorted order, uppercase names first, and skip numbers that are
 * not listed here. Most fields are compile-time constants fixed at their declaration. Thirteen are
 * blank finals assigned in the static initializer at the end of the class, so their values are
 * read from this class at run time and are not copied into callers.
 */
package com.bratetix.module;

/**
 * Has only static members, so values are reached through the class name, e.g.
 * ViewIdResources.title gives 2131362759.
 */
public final class ViewIdResources {
  /**
   * Uppercase names sort ahead of lowercase ones, so the four uppercase fields come first, and
   * NO_DEBUG's 2131361804 is the lowest number in the class.
   */
  public static final int NO_DEBUG = 2131361804;

  /**
   * Skips 2131361805 and 2131361806; SHOW_ALL through SHOW_PROGRESS then run consecutively from
   * 2131361807 to 2131361809.
   */
  public static final int SHOW_ALL = 2131361807;

  public static final int SHOW_PATH = 2131361808;

  public static final int SHOW_PROGRESS = 2131361809;

  public static final int accelerate = 2131361815;

  /**
   * action0 comes before action_bar because '0' sorts before '_', which matches their numbers
   * 2131361849 and 2131361850.
   */
  public static final int action0 = 2131361849;

  public static final int action_bar = 2131361850;

  public static final int action_bar_activity_content = 2131361851;

  public static final int action_bar_container = 2131361852;

  public static final int action_bar_root = 2131361853;

  public static final int action_bar_spinner = 2131361854;

  public static final int action_bar_subtitle = 2131361855;

  public static final int action_bar_title = 2131361856;

  public static final int action_container = 2131361857;

  public static final int action_context_bar = 2131361858;

  public static final int action_divider = 2131361859;

  public static final int action_image = 2131361860;

  public static final int action_menu_divider = 2131361861;

  public static final int action_menu_presenter = 2131361862;

  public static final int action_mode_bar = 2131361863;

  public static final int action_mode_bar_stub = 2131361864;

  public static final int action_mode_close_button = 2131361865;

  /**
   * Jumps from action_mode_close_button's 2131361865 to 2131361870, so the four numbers in between
   * belong to no field here.
   */
  public static final int action_text = 2131361870;

  public static final int actions = 2131361871;

  public static final int activity_chooser_view_content = 2131361874;

  public static final int add = 2131361875;

  public static final int adjust_height = 2131361879;

  public static final int adjust_width = 2131361880;

  public static final int alertTitle = 2131361887;

  public static final int aligned = 2131361888;

  public static final int animateToEnd = 2131361896;

  public static final int animateToStart = 2131361897;

  /**
   * Blank final, set in the static block to 2131361898, which falls between animateToStart
   * (2131361897) and asConfigured (2131361902). Because it is not a constant variable, it cannot
   * be a switch case label, unlike the ids fixed at their declaration.
   */
  public static final int answerButton;

  public static final int asConfigured = 2131361902;

  public static final int async = 2131361903;

  public static final int auto = 2131361905;

  public static final int autoComplete = 2131361906;

  public static final int autoCompleteToEnd = 2131361907;

  public static final int autoCompleteToStart = 2131361908;

  public static final int back_detail = 2131361909;

  public static final int baseline = 2131361912;

  public static final int blocking = 2131361926;

  public static final int bottom = 2131361930;

  public static final int bounce = 2131361937;

  /**
   * The sequence jumps from bounce's 2131361937 to 2131362001 here.
   */
  public static final int buttonPanel = 2131362001;

  public static final int callLayout = 2131362004;

  public static final int cancel_action = 2131362010;

  public static final int center = 2131362019;

  public static final int chain = 2131362024;

  public static final int checkBoxAEC = 2131362027;

  public static final int checkBoxNS = 2131362028;

  public static final int checkBoxNativeEcho = 2131362029;

  public static final int checkbox = 2131362030;

  public static final int chronometer = 2131362040;

  /**
   * Receives 2131362044 in the static block, between chronometer's 2131362040 and confirmation's
   * 2131362059.
   */
  public static final int closeButton;

  public static final int confirmation = 2131362059;

  public static final int container = 2131362068;

  public static final int content = 2131362069;

  public static final int contentPanel = 2131362070;

  public static final int coordinator = 2131362073;

  public static final int cos = 2131362075;

  public static final int custom = 2131362085;

  public static final int customPanel = 2131362086;

  public static final int dark = 2131362089;

  public static final int decelerate = 2131362094;

  public static final int decelerateAndComplete = 2131362095;

  public static final int decor_content_parent = 2131362096;

  public static final int default_activity_button = 2131362098;

  public static final int deltaRelative = 2131362100;

  public static final int design_bottom_sheet = 2131362103;

  public static final int design_menu_item_action_area = 2131362104;

  public static final int design_menu_item_action_area_stub = 2131362105;

  public static final int design_menu_item_text = 2131362106;

  public static final int design_navigation_view = 2131362107;

  public static final int dragDown = 2131362119;

  public static final int dragEnd = 2131362120;

  public static final int dragLeft = 2131362121;

  public static final int dragRight = 2131362122;

  public static final int dragStart = 2131362123;

  public static final int dragUp = 2131362124;

  public static final int easeIn = 2131362128;

  public static final int easeInOut = 2131362129;

  public static final int easeOut = 2131362130;

  public static final int edit_query = 2131362131;

  public static final int end = 2131362135;

  /**
   * endCallImage, endCallMessage and endCallNotifLayout get the consecutive numbers 2131362136 to
   * 2131362138 in the static block. They fit between end (2131362135) and end_padder (2131362139),
   * since 'C' sorts before '_'.
   */
  public static final int endCallImage;

  public static final int endCallMessage;

  public static final int endCallNotifLayout;

  public static final int end_padder = 2131362139;

  public static final int expand_activities_button = 2131362177;

  public static final int expanded_menu = 2131362178;

  public static final int fill = 2131362183;

  public static final int filled = 2131362186;

  public static final int fixed = 2131362189;

  public static final int flip = 2131362190;

  public static final int forever = 2131362192;

  public static final int ghost_view = 2131362201;

  public static final int gone = 2131362203;

  public static final int group_divider = 2131362206;

  public static final int header = 2131362211;

  /**
   * headerIcon and headerMessage receive 2131362212 and 2131362213 later, directly after header's
   * 2131362211.
   */
  public static final int headerIcon;

  public static final int headerMessage;

  public static final int home = 2131362223;

  public static final int honorRequest = 2131362226;

  public static final int icon = 2131362233;

  public static final int icon_group = 2131362240;

  public static final int icon_only = 2131362245;

  public static final int ignore = 2131362251;

  public static final int ignoreRequest = 2131362252;

  public static final int image = 2131362253;

  public static final int info = 2131362265;

  public static final int intUnitIcon = 2131362266;

  public static final int invisible = 2131362267;

  public static final int italic = 2131362269;

  public static final int item_touch_helper_previous_elevation = 2131362271;

  public static final int jumpToEnd = 2131362334;

  public static final int jumpToStart = 2131362335;

  public static final int labeled = 2131362340;

  public static final int largeLabel = 2131362343;

  public static final int layout = 2131362344;

  public static final int layoutImpostazioniBack = 2131362345;

  public static final int layoutPopupContainer = 2131362346;

  public static final int left = 2131362353;

  public static final int light = 2131362356;

  /**
   * line3 takes the very next number, 2131362365, because no line2 is listed, so numbers follow
   * the order of the listed names, not the digits in them.
   */
  public static final int line1 = 2131362364;

  public static final int line3 = 2131362365;

  public static final int linear = 2131362366;

  public static final int listMode = 2131362368;

  public static final int list_item = 2131362370;

  /**
   * Set to 2131362372 in the static block, just above list_item's 2131362370 and well below
   * masked's 2131362413.
   */
  public static final int loadingSpinner;

  public static final int masked = 2131362413;

  public static final int media_actions = 2131362416;

  public static final int message = 2131362418;

  /**
   * Gets 2131362419 later, exactly between message (2131362418) and middle (2131362420), leaving
   * no gap on either side.
   */
  public static final int micButton;

  public static final int middle = 2131362420;

  public static final int mini = 2131362421;

  public static final int motion_base = 2131362431;

  public static final int mtrl_child_content_container = 2131362445;

  public static final int mtrl_internal_children_alpha_tag = 2131362446;

  public static final int multiply = 2131362457;

  public static final int navigation_header_container = 2131362463;

  public static final int none = 2131362474;

  public static final int normal = 2131362475;

  public static final int notification_background = 2131362478;

  public static final int notification_main_column = 2131362479;

  public static final int notification_main_column_container = 2131362480;

  /**
   * Assigned 2131362488 later, inside the gap between notification_main_column_container
   * (2131362480) and outline (2131362496).
   */
  public static final int openDoorButton;

  public static final int outline = 2131362496;

  public static final int packed = 2131362498;

  public static final int parallax = 2131362499;

  public static final int parent = 2131362500;

  public static final int parentPanel = 2131362501;

  public static final int parentRelative = 2131362502;

  public static final int parent_matrix = 2131362503;

  public static final int path = 2131362505;

  public static final int pathRelative = 2131362506;

  public static final int percent = 2131362508;

  public static final int pin = 2131362512;

  public static final int position = 2131362514;

  public static final int postLayout = 2131362515;

  public static final int progress_circular = 2131362520;

  public static final int progress_horizontal = 2131362521;

  public static final int radio = 2131362523;

  public static final int rectangles = 2131362552;

  public static final int reverseSawtooth = 2131362565;

  public static final int right = 2131362574;

  public static final int right_icon = 2131362575;

  public static final int right_side = 2131362576;

  public static final int save_non_transition_alpha = 2131362584;

  public static final int sawtooth = 2131362586;

  public static final int screen = 2131362590;

  public static final int scrollIndicatorDown = 2131362592;

  public static final int scrollIndicatorUp = 2131362593;

  public static final int scrollView = 2131362594;

  public static final int scrollable = 2131362597;

  public static final int search_badge = 2131362599;

  public static final int search_bar = 2131362600;

  public static final int search_button = 2131362601;

  public static final int search_close_btn = 2131362602;

  public static final int search_edit_frame = 2131362603;

  public static final int search_go_btn = 2131362604;

  public static final int search_mag_icon = 2131362605;

  public static final int search_plate = 2131362606;

  public static final int search_src_text = 2131362607;

  public static final int search_voice_btn = 2131362608;

  /**
   * The five seekBar ids run consecutively from 2131362614 to 2131362618.
   */
  public static final int seekBarDelay = 2131362614;

  public static final int seekBarLevel = 2131362615;

  public static final int seekBarLimit = 2131362616;

  public static final int seekBarMic = 2131362617;

  public static final int seekBarSpk = 2131362618;

  public static final int select_dialog_listview = 2131362621;

  public static final int selected = 2131362623;

  public static final int shortcut = 2131362627;

  public static final int sin = 2131362632;

  public static final int smallLabel = 2131362635;

  public static final int snackbar_action = 2131362636;

  public static final int snackbar_text = 2131362637;

  public static final int spacer = 2131362662;

  public static final int spline = 2131362668;

  public static final int split_action_bar = 2131362669;

  public static final int spread = 2131362670;

  public static final int spread_inside = 2131362671;

  public static final int square = 2131362672;

  public static final int src_atop = 2131362673;

  public static final int src_in = 2131362674;

  public static final int src_over = 2131362675;

  public static final int standard = 2131362676;

  public static final int start = 2131362677;

  public static final int startHorizontal = 2131362678;

  public static final int startVertical = 2131362679;

  public static final int staticLayout = 2131362680;

  public static final int staticPostLayout = 2131362681;

  public static final int status_bar_latest_event_content = 2131362683;

  public static final int stop = 2131362684;

  public static final int stretch = 2131362690;

  public static final int submenuarrow = 2131362692;

  public static final int submit_area = 2131362694;

  public static final int tabMode = 2131362711;

  public static final int tag_transition_group = 2131362718;

  public static final int tag_unhandled_key_event_manager = 2131362719;

  public static final int tag_unhandled_key_listeners = 2131362720;

  /**
   * Fixed by a constant expression, so the compiler copies 2131362728 into code that reads it, and
   * changing it here needs those readers recompiled.
   */
  public static final int text = 2131362728;

  public static final int text2 = 2131362729;

  /**
   * textAEC is 2131362730 and textMicGain is 2131362732, so 2131362731 is unused here.
   */
  public static final int textAEC = 2131362730;

  public static final int textMicGain = 2131362732;

  public static final int textNS = 2131362733;

  public static final int textNativeEcho = 2131362734;

  public static final int textNativeEchoDelay = 2131362735;

  public static final int textNativeEchoLevel = 2131362736;

  public static final int textSpacerNoButtons = 2131362737;

  public static final int textSpacerNoTitle = 2131362738;

  public static final int textSpkGain = 2131362739;

  public static final int textSpkLimit = 2131362740;

  public static final int textViewSeekDelay = 2131362743;

  public static final int textViewSeekLevel = 2131362744;

  public static final int textViewSeekLimit = 2131362745;

  public static final int textViewSeekMic = 2131362746;

  public static final int textViewSeekSpk = 2131362747;

  public static final int textinput_counter = 2131362751;

  public static final int textinput_error = 2131362752;

  public static final int textinput_helper_text = 2131362753;

  public static final int time = 2131362758;

  public static final int title = 2131362759;

  public static final int titleDividerNoCustom = 2131362762;

  public static final int title_template = 2131362764;

  public static final int top = 2131362766;

  public static final int topPanel = 2131362767;

  public static final int touch_outside = 2131362768;

  public static final int transition_current_scene = 2131362772;

  public static final int transition_layout_save = 2131362773;

  public static final int transition_position = 2131362774;

  public static final int transition_scene_layoutid_cache = 2131362775;

  public static final int transition_transform = 2131362776;

  public static final int triangle = 2131362777;

  /**
   * The number jumps from triangle's 2131362777 to 2131362975, the widest gap in the class.
   */
  public static final int txtTitle = 2131362975;

  public static final int uniform = 2131362978;

  public static final int unlabeled = 2131362979;

  public static final int up = 2131362980;

  /**
   * The four video ids take the consecutive numbers 2131362986 to 2131362989. Only videoLayout is
   * fixed at its declaration; the other three come from the static block.
   */
  public static final int videoImageView;

  public static final int videoLayout = 2131362987;

  public static final int videoStealButton;

  public static final int videoSurfaceView;

  public static final int view_offset_helper = 2131362994;

  public static final int visible = 2131362995;

  public static final int wide = 2131363004;

  public static final int wrap = 2131363007;

  public static final int wrap_content = 2131363008;

  /**
   * Highest number in the class, 2131363009.
   */
  public static final int x_close = 2131363009;

  static {
    // Runs once during class initialization. Each of the thirteen blank finals must be assigned
    // exactly once here, or compilation fails, and the order of the lines is free because no
    // assignment reads another field.
    answerButton = 2131361898;
    closeButton = 2131362044;
    endCallImage = 2131362136;
    endCallMessage = 2131362137;
    endCallNotifLayout = 2131362138;
    // headerIcon and headerMessage are given adjacent numbers, one and two above header's declared
    // 2131362211.
    headerIcon = 2131362212;
    headerMessage = 2131362213;
    loadingSpinner = 2131362372;
    micButton = 2131362419;
    // openDoorButton's 2131362488 is the only number set here that falls into a gap of several
    // unused numbers on both sides.
    openDoorButton = 2131362488;
    videoImageView = 2131362986;
    videoStealButton = 2131362988;
    // Last assignment; after this the thirteen fields keep their values for as long as the class
    // stays loaded.
    videoSurfaceView = 2131362989;
  }
}
