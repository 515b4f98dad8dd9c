/*
 * Holds a flat table of named int constants and nothing else: no methods, no instances in use and
 * no state that changes. Each member is public static final with a literal initializer, so each is
 * a compile-time constant that javac copies into any class reading it, and code compiled against
 * an old value keeps that number until it is recompiled. Down to zero_corner_chip the names run in
 * Java string order and the values rise with them. The blank-line groups after that are in no
 * order, and their values fall into the gaps left in the sorted run.
 */
package com.melvavik.payment_ui_sdk;

/**
 * Being final, the class cannot be subclassed. It declares no constructor, so Java supplies an
 * implicit public no-argument one, but nothing needs an instance because every member is static.
 */
public final class R$id {
    /**
     * Uppercase names open the sorted run because uppercase letters sort before lowercase ones.
     * Values are not contiguous: BOTTOM_START is 2131361794 and NO_DEBUG is 2131361798, skipping
     * three numbers. The compiler does not reject two constants with the same value, so search the
     * whole file for a literal before reusing a skipped number.
     */
    public static final int BOTTOM_END = 2131361793;
    public static final int BOTTOM_START = 2131361794;
    public static final int NO_DEBUG = 2131361798;
    public static final int SHOW_ALL = 2131361800;
    public static final int SHOW_PATH = 2131361801;
    public static final int SHOW_PROGRESS = 2131361802;
    public static final int TOP_END = 2131361804;
    public static final int TOP_START = 2131361805;
    /**
     * accelerate takes 2131361806, one more than TOP_START's 2131361805. Moving from uppercase to
     * lowercase names does not reset or jump the sequence.
     */
    public static final int accelerate = 2131361806;
    public static final int accessibility_action_clickable_span = 2131361808;
    /**
     * These thirty-two constants are ordered as strings, not by their numeric suffix, so _10
     * through _19 sit between _1 and _2. Worked case: _0 is 2131361812 and _1 is 2131361813, but
     * _0 plus 2 is 2131361814, which is _10, not _2. An index cannot be added to _0 to reach the
     * Nth action.
     */
    public static final int accessibility_custom_action_0 = 2131361812;
    public static final int accessibility_custom_action_1 = 2131361813;
    public static final int accessibility_custom_action_10 = 2131361814;
    public static final int accessibility_custom_action_11 = 2131361815;
    public static final int accessibility_custom_action_12 = 2131361816;
    public static final int accessibility_custom_action_13 = 2131361817;
    public static final int accessibility_custom_action_14 = 2131361818;
    public static final int accessibility_custom_action_15 = 2131361819;
    public static final int accessibility_custom_action_16 = 2131361820;
    public static final int accessibility_custom_action_17 = 2131361821;
    public static final int accessibility_custom_action_18 = 2131361822;
    public static final int accessibility_custom_action_19 = 2131361823;
    /**
     * _2 is 2131361824, right after _19 at 2131361823, because "2" sorts after every "1…" suffix.
     */
    public static final int accessibility_custom_action_2 = 2131361824;
    public static final int accessibility_custom_action_20 = 2131361825;
    public static final int accessibility_custom_action_21 = 2131361826;
    public static final int accessibility_custom_action_22 = 2131361827;
    public static final int accessibility_custom_action_23 = 2131361828;
    public static final int accessibility_custom_action_24 = 2131361829;
    public static final int accessibility_custom_action_25 = 2131361830;
    public static final int accessibility_custom_action_26 = 2131361831;
    public static final int accessibility_custom_action_27 = 2131361832;
    public static final int accessibility_custom_action_28 = 2131361833;
    public static final int accessibility_custom_action_29 = 2131361834;
    /**
     * After _30 and _31 at 2131361836 and 2131361837, the single-digit tail _4 through _9 runs
     * contiguously from 2131361838 to 2131361843.
     */
    public static final int accessibility_custom_action_3 = 2131361835;
    public static final int accessibility_custom_action_30 = 2131361836;
    public static final int accessibility_custom_action_31 = 2131361837;
    public static final int accessibility_custom_action_4 = 2131361838;
    public static final int accessibility_custom_action_5 = 2131361839;
    public static final int accessibility_custom_action_6 = 2131361840;
    public static final int accessibility_custom_action_7 = 2131361841;
    public static final int accessibility_custom_action_8 = 2131361842;
    public static final int accessibility_custom_action_9 = 2131361843;
    /**
     * action0 sorts before action_bar because the character '0' comes before '_'. Its value
     * 2131361851 is followed by a gap of three numbers before action_bar at 2131361855.
     */
    public static final int action0 = 2131361851;
    public static final int action_bar = 2131361855;
    public static final int action_bar_activity_content = 2131361856;
    public static final int action_bar_container = 2131361857;
    public static final int action_bar_root = 2131361858;
    public static final int action_bar_spinner = 2131361859;
    public static final int action_bar_subtitle = 2131361860;
    public static final int action_bar_title = 2131361861;
    public static final int action_container = 2131361862;
    public static final int action_context_bar = 2131361863;
    public static final int action_divider = 2131361864;
    public static final int action_image = 2131361865;
    public static final int action_menu_divider = 2131361866;
    public static final int action_menu_presenter = 2131361867;
    public static final int action_mode_bar = 2131361868;
    public static final int action_mode_bar_stub = 2131361869;
    public static final int action_mode_close_button = 2131361870;
    public static final int action_print = 2131361871;
    public static final int action_receipt = 2131361872;
    /**
     * The mixed-case name here is kept exactly as written. It is a separate constant from
     * receiptViewFragment and receipt_view_fragment further down.
     */
    public static final int action_receipt_to_receiptViewFragment = 2131361873;
    public static final int action_text = 2131361875;
    /**
     * The twenty-five action_to_ names form an unbroken run from 2131361876 to 2131361900. A new
     * name inserted here in string order could not also keep the values rising without renumbering
     * the entries after it. Any renumbering changes the numbers inlined into callers, which then
     * need recompiling.
     */
    public static final int action_to_connection_error = 2131361876;
    public static final int action_to_pairing = 2131361877;
    public static final int action_to_pairing_connection = 2131361878;
    public static final int action_to_pairing_login = 2131361879;
    public static final int action_to_pairing_splash = 2131361880;
    public static final int action_to_payment_login = 2131361881;
    public static final int action_to_payment_splash = 2131361882;
    public static final int action_to_printing_splash = 2131361883;
    public static final int action_to_refund_error = 2131361884;
    public static final int action_to_refund_login = 2131361885;
    public static final int action_to_retry_auth = 2131361886;
    public static final int action_to_splash = 2131361887;
    public static final int action_to_start_transaction = 2131361888;
    public static final int action_to_terminal_connected = 2131361889;
    public static final int action_to_terminal_info = 2131361890;
    public static final int action_to_terminal_on_info = 2131361891;
    public static final int action_to_terminal_selection = 2131361892;
    public static final int action_to_terminal_tip = 2131361893;
    public static final int action_to_terminal_update = 2131361894;
    public static final int action_to_transaction_error = 2131361895;
    public static final int action_to_transaction_info = 2131361896;
    public static final int action_to_transaction_processing = 2131361897;
    public static final int action_to_transaction_qr_info = 2131361898;
    public static final int action_to_transaction_warning = 2131361899;
    public static final int action_to_troubleshooting = 2131361900;
    public static final int action_transaction_complete = 2131361901;
    /**
     * actions follows action_transaction_complete because '_' sorts before 's'. Its value
     * 2131361902 comes right after that entry's 2131361901.
     */
    public static final int actions = 2131361902;
    public static final int activity_chooser_view_content = 2131361903;
    public static final int add = 2131361904;
    public static final int adjust_height = 2131361905;
    public static final int adjust_width = 2131361906;
    public static final int alertTitle = 2131361907;
    public static final int aligned = 2131361908;
    /**
     * amount is 2131361914. amount_guideline in the trailing groups is 2131361915, which shows how
     * the later, unsorted entries slot numerically next to sorted names they share a prefix with.
     */
    public static final int amount = 2131361914;
    public static final int animateToEnd = 2131361916;
    public static final int animateToStart = 2131361917;
    public static final int app_image = 2131361920;
    public static final int asConfigured = 2131361925;
    public static final int async = 2131361926;
    public static final int auto = 2131361927;
    public static final int autoComplete = 2131361928;
    public static final int autoCompleteToEnd = 2131361929;
    public static final int autoCompleteToStart = 2131361930;
    public static final int automatic = 2131361935;
    public static final int background = 2131361937;
    public static final int barrier = 2131361938;
    public static final int baseline = 2131361939;
    public static final int blocking = 2131361943;
    public static final int bottom = 2131361946;
    public static final int bounce = 2131361949;
    /**
     * button is 2131361973 and buttonPanel 2131361974. button_container, declared much later,
     * takes 2131361976, still below cancel_action at 2131361985.
     */
    public static final int button = 2131361973;
    public static final int buttonPanel = 2131361974;
    /**
     * cancel_action is 2131361985. cancel_button, declared near the end, is the next number,
     * 2131361986.
     */
    public static final int cancel_action = 2131361985;
    public static final int card_description = 2131361990;
    public static final int card_image = 2131361991;
    public static final int cell_container = 2131361995;
    public static final int center = 2131361996;
    public static final int chain = 2131362001;
    public static final int checkbox = 2131362010;
    public static final int checked = 2131362011;
    public static final int chip = 2131362012;
    /**
     * chip1 to chip3 take three consecutive values, 2131362013 to 2131362015, between chip and
     * chip_group.
     */
    public static final int chip1 = 2131362013;
    public static final int chip2 = 2131362014;
    public static final int chip3 = 2131362015;
    public static final int chip_group = 2131362016;
    public static final int chronometer = 2131362017;
    public static final int circle_center = 2131362018;
    public static final int clear_text = 2131362021;
    public static final int complete_icon = 2131362033;
    public static final int confirm_button = 2131362036;
    public static final int constraintLayout = 2131362040;
    public static final int container = 2131362042;
    /**
     * content is 2131362043 and contentPanel 2131362046. contentConstraintLayout, declared later
     * at 2131362044, fits both the string order and the numeric order, since 'C' sorts before 'P'.
     */
    public static final int content = 2131362043;
    public static final int contentPanel = 2131362046;
    public static final int content_container = 2131362047;
    public static final int coordinator = 2131362051;
    public static final int cos = 2131362052;
    public static final int custom = 2131362060;
    public static final int customPanel = 2131362061;
    public static final int cut = 2131362062;
    public static final int dark = 2131362063;
    public static final int dataBinding = 2131362065;
    public static final int date_picker_actions = 2131362067;
    public static final int decelerate = 2131362068;
    public static final int decelerateAndComplete = 2131362069;
    public static final int decor_content_parent = 2131362070;
    public static final int default_activity_button = 2131362071;
    public static final int deltaRelative = 2131362072;
    public static final int design_bottom_sheet = 2131362078;
    public static final int design_menu_item_action_area = 2131362079;
    public static final int design_menu_item_action_area_stub = 2131362080;
    public static final int design_menu_item_text = 2131362081;
    public static final int design_navigation_view = 2131362082;
    public static final int dialog_button = 2131362087;
    /**
     * The six drag names, Down to Up, take six consecutive values, 2131362107 to 2131362112, in
     * string order.
     */
    public static final int dragDown = 2131362107;
    public static final int dragEnd = 2131362108;
    public static final int dragLeft = 2131362109;
    public static final int dragRight = 2131362110;
    public static final int dragStart = 2131362111;
    public static final int dragUp = 2131362112;
    public static final int dropdown_menu = 2131362113;
    public static final int easeIn = 2131362115;
    public static final int easeInOut = 2131362116;
    public static final int easeOut = 2131362117;
    public static final int edit_query = 2131362120;
    public static final int end = 2131362124;
    public static final int end_padder = 2131362126;
    public static final int error_title = 2131362134;
    public static final int expand_activities_button = 2131362136;
    public static final int expanded_menu = 2131362137;
    public static final int fade = 2131362140;
    public static final int failure_animation = 2131362142;
    public static final int fill = 2131362145;
    public static final int filled = 2131362151;
    public static final int fixed = 2131362159;
    public static final int flip = 2131362161;
    public static final int floating = 2131362163;
    public static final int forever = 2131362167;
    public static final int fragment_container_view_tag = 2131362171;
    public static final int ghost_view = 2131362177;
    public static final int ghost_view_holder = 2131362178;
    public static final int gone = 2131362179;
    public static final int group_divider = 2131362182;
    public static final int guideline = 2131362185;
    public static final int hardware = 2131362186;
    public static final int header_title = 2131362193;
    public static final int home = 2131362195;
    public static final int honorRequest = 2131362197;
    public static final int icon = 2131362201;
    public static final int icon_group = 2131362204;
    public static final int icon_only = 2131362205;
    public static final int ignore = 2131362208;
    public static final int ignoreRequest = 2131362209;
    public static final int image = 2131362210;
    public static final int img_refund_unsuccessful = 2131362216;
    public static final int info = 2131362220;
    public static final int invisible = 2131362231;
    public static final int italic = 2131362234;
    public static final int item_touch_helper_previous_elevation = 2131362235;
    public static final int jumpToEnd = 2131362237;
    public static final int jumpToStart = 2131362238;
    public static final int labeled = 2131362239;
    public static final int layout = 2131362242;
    public static final int left = 2131362243;
    public static final int light = 2131362246;
    /**
     * line1 and line3 are consecutive, 2131362247 and 2131362248, even though no line2 exists.
     * Values follow position in the sorted list, not digits in the name.
     */
    public static final int line1 = 2131362247;
    public static final int line3 = 2131362248;
    /**
     * linear is 2131362249 and link 2131362251. linearLayout, declared later, fills the number
     * between them, 2131362250.
     */
    public static final int linear = 2131362249;
    public static final int link = 2131362251;
    public static final int listMode = 2131362253;
    public static final int list_item = 2131362254;
    public static final int login_button = 2131362262;
    public static final int lottie_layer_name = 2131362265;
    /**
     * main_graph is 2131362269. main_container, declared near the end, takes 2131362268, matching
     * "main_c" sorting before "main_g".
     */
    public static final int main_graph = 2131362269;
    public static final int masked = 2131362270;
    public static final int material_clock_display = 2131362274;
    public static final int material_clock_face = 2131362275;
    public static final int material_clock_hand = 2131362276;
    public static final int material_clock_period_am_button = 2131362277;
    public static final int material_clock_period_pm_button = 2131362278;
    public static final int material_clock_period_toggle = 2131362279;
    public static final int material_hour_text_input = 2131362280;
    public static final int material_hour_tv = 2131362281;
    public static final int material_label = 2131362282;
    public static final int material_minute_text_input = 2131362283;
    public static final int material_minute_tv = 2131362284;
    public static final int material_textinput_timepicker = 2131362285;
    public static final int material_timepicker_cancel_button = 2131362286;
    public static final int material_timepicker_container = 2131362287;
    public static final int material_timepicker_edit_text = 2131362288;
    public static final int material_timepicker_mode_button = 2131362289;
    public static final int material_timepicker_ok_button = 2131362290;
    public static final int material_timepicker_view = 2131362291;
    public static final int material_value_index = 2131362292;
    public static final int media_actions = 2131362304;
    public static final int message = 2131362305;
    public static final int middle = 2131362306;
    public static final int mini = 2131362308;
    public static final int month_grid = 2131362309;
    public static final int month_navigation_bar = 2131362310;
    public static final int month_navigation_fragment_toggle = 2131362311;
    public static final int month_navigation_next = 2131362312;
    public static final int month_navigation_previous = 2131362313;
    public static final int month_title = 2131362314;
    public static final int motion_base = 2131362315;
    public static final int mtrl_calendar_day_selector_frame = 2131362319;
    public static final int mtrl_calendar_days_of_week = 2131362320;
    public static final int mtrl_calendar_frame = 2131362321;
    public static final int mtrl_calendar_main_pane = 2131362322;
    public static final int mtrl_calendar_months = 2131362323;
    public static final int mtrl_calendar_selection_frame = 2131362324;
    public static final int mtrl_calendar_text_input_frame = 2131362325;
    public static final int mtrl_calendar_year_selector_frame = 2131362326;
    public static final int mtrl_card_checked_layer_id = 2131362327;
    public static final int mtrl_child_content_container = 2131362328;
    public static final int mtrl_internal_children_alpha_tag = 2131362329;
    public static final int mtrl_motion_snapshot_view = 2131362330;
    public static final int mtrl_picker_fullscreen = 2131362331;
    public static final int mtrl_picker_header = 2131362332;
    public static final int mtrl_picker_header_selection_text = 2131362333;
    public static final int mtrl_picker_header_title_and_selection = 2131362334;
    public static final int mtrl_picker_header_toggle = 2131362335;
    public static final int mtrl_picker_text_input_date = 2131362336;
    public static final int mtrl_picker_text_input_range_end = 2131362337;
    public static final int mtrl_picker_text_input_range_start = 2131362338;
    public static final int mtrl_picker_title_text = 2131362339;
    /**
     * multiply is 2131362341 and nav_controller_view_tag 2131362343. navHost, declared later,
     * takes 2131362342, consistent with 'H' sorting before '_'.
     */
    public static final int multiply = 2131362341;
    public static final int nav_controller_view_tag = 2131362343;
    public static final int nav_host_fragment_container = 2131362344;
    public static final int navigation_header_container = 2131362351;
    public static final int none = 2131362360;
    public static final int normal = 2131362361;
    public static final int notification_background = 2131362363;
    public static final int notification_main_column = 2131362364;
    public static final int notification_main_column_container = 2131362365;
    public static final int off = 2131362366;
    public static final int on = 2131362369;
    public static final int onAttachStateChangeListener = 2131362370;
    public static final int onDateChanged = 2131362371;
    public static final int outline = 2131362378;
    public static final int packed = 2131362385;
    /**
     * pair_button and pairing_info_button are 2131362386 and 2131362387. pairing_login, declared
     * later, is 2131362388, and parallax follows at 2131362389.
     */
    public static final int pair_button = 2131362386;
    public static final int pairing_info_button = 2131362387;
    public static final int parallax = 2131362389;
    public static final int parent = 2131362390;
    public static final int parentPanel = 2131362391;
    public static final int parentRelative = 2131362392;
    public static final int parent_matrix = 2131362393;
    /**
     * password_toggle is 2131362398. password_input, declared later, takes the number just below
     * it, 2131362397.
     */
    public static final int password_toggle = 2131362398;
    public static final int path = 2131362399;
    public static final int pathRelative = 2131362400;
    public static final int percent = 2131362404;
    public static final int pin = 2131362408;
    public static final int position = 2131362445;
    public static final int postLayout = 2131362448;
    /**
     * progress is 2131362462. progressBar, declared later, is 2131362463, and the next sorted
     * name, progress_circular, jumps to 2131362469.
     */
    public static final int progress = 2131362462;
    public static final int progress_circular = 2131362469;
    public static final int progress_horizontal = 2131362470;
    public static final int radio = 2131362473;
    /**
     * receiptViewFragment (2131362478) and receipt_view_fragment (2131362481) are distinct
     * constants with distinct values. Using one where the other is meant yields a different
     * number. receipt_button (2131362479) and the later receipt_container (2131362480) sit between
     * them.
     */
    public static final int receiptViewFragment = 2131362478;
    public static final int receipt_button = 2131362479;
    public static final int receipt_view_fragment = 2131362481;
    public static final int rectangles = 2131362486;
    /**
     * refund_button is 2131362490. Together with refundHost, refund_complete, refund_login,
     * refund_main_graph, refund_receipt and refund_splash from both blocks, the refund names fill
     * 2131362489 to 2131362495 without a gap.
     */
    public static final int refund_button = 2131362490;
    public static final int refund_main_graph = 2131362493;
    public static final int remember_me_checkbox = 2131362499;
    public static final int restart = 2131362502;
    public static final int reverse = 2131362509;
    public static final int reverseSawtooth = 2131362510;
    public static final int right = 2131362517;
    public static final int right_icon = 2131362519;
    public static final int right_side = 2131362520;
    public static final int rounded = 2131362532;
    public static final int row_index_key = 2131362533;
    public static final int save_non_transition_alpha = 2131362534;
    public static final int save_overlay_view = 2131362535;
    public static final int sawtooth = 2131362536;
    public static final int scale = 2131362537;
    public static final int screen = 2131362538;
    public static final int scrollIndicatorDown = 2131362540;
    public static final int scrollIndicatorUp = 2131362541;
    public static final int scrollView = 2131362542;
    public static final int scrollable = 2131362543;
    /**
     * The eleven search_ names take eleven consecutive values, 2131362544 to 2131362554, in string
     * order.
     */
    public static final int search_animation = 2131362544;
    public static final int search_badge = 2131362545;
    public static final int search_bar = 2131362546;
    public static final int search_button = 2131362547;
    public static final int search_close_btn = 2131362548;
    public static final int search_edit_frame = 2131362549;
    public static final int search_go_btn = 2131362550;
    public static final int search_mag_icon = 2131362551;
    public static final int search_plate = 2131362552;
    public static final int search_src_text = 2131362553;
    public static final int search_voice_btn = 2131362554;
    public static final int select_dialog_listview = 2131362559;
    public static final int selected = 2131362560;
    public static final int selection_type = 2131362562;
    public static final int send_receipt_title = 2131362563;
    public static final int shortcut = 2131362568;
    public static final int sin = 2131362575;
    public static final int slide = 2131362578;
    public static final int snackbar_action = 2131362580;
    public static final int software = 2131362586;
    public static final int spacer = 2131362588;
    public static final int special_effects_controller_view_tag = 2131362590;
    public static final int spline = 2131362593;
    public static final int split_action_bar = 2131362594;
    public static final int spread = 2131362596;
    public static final int spread_inside = 2131362597;
    public static final int square = 2131362599;
    public static final int src_atop = 2131362600;
    public static final int src_in = 2131362601;
    public static final int src_over = 2131362602;
    public static final int standard = 2131362603;
    public static final int start = 2131362604;
    public static final int startHorizontal = 2131362605;
    public static final int startVertical = 2131362607;
    public static final int staticLayout = 2131362608;
    public static final int staticPostLayout = 2131362609;
    public static final int status_bar_latest_event_content = 2131362610;
    public static final int stop = 2131362618;
    public static final int stretch = 2131362619;
    public static final int submenuarrow = 2131362620;
    public static final int submit_area = 2131362622;
    public static final int tabMode = 2131362627;
    public static final int tag_accessibility_actions = 2131362628;
    public static final int tag_accessibility_clickable_spans = 2131362629;
    public static final int tag_accessibility_heading = 2131362630;
    public static final int tag_accessibility_pane_title = 2131362631;
    public static final int tag_screen_reader_focusable = 2131362635;
    public static final int tag_transition_group = 2131362637;
    public static final int tag_unhandled_key_event_manager = 2131362638;
    public static final int tag_unhandled_key_listeners = 2131362639;
    /**
     * terminal_name at 2131362649 is one of only three terminal names in the sorted run. Together
     * with the later terminalNavHost and terminal_ entries they cover every number from 2131362642
     * to 2131362657.
     */
    public static final int terminal_name = 2131362649;
    public static final int terminal_selected = 2131362653;
    public static final int terminal_start_payment = 2131362654;
    public static final int terminal_update_progress = 2131362657;
    public static final int test_checkbox_android_button_tint = 2131362658;
    public static final int test_checkbox_app_button_tint = 2131362659;
    public static final int test_radiobutton_android_button_tint = 2131362660;
    public static final int test_radiobutton_app_button_tint = 2131362661;
    /**
     * text is 2131362662 and text2 2131362664. The two text_input_ icons declared after
     * zero_corner_chip land at 2131362674 and 2131362676, inside this stretch.
     */
    public static final int text = 2131362662;
    public static final int text2 = 2131362664;
    public static final int textSpacerNoButtons = 2131362666;
    public static final int textSpacerNoTitle = 2131362667;
    public static final int textWatcher = 2131362673;
    public static final int textinput_counter = 2131362677;
    public static final int textinput_error = 2131362678;
    public static final int textinput_helper_text = 2131362679;
    public static final int textinput_placeholder = 2131362680;
    public static final int textinput_prefix_text = 2131362681;
    public static final int textinput_suffix_text = 2131362682;
    public static final int time = 2131362686;
    public static final int tip_card_machine_on = 2131362689;
    public static final int titleDividerNoCustom = 2131362691;
    public static final int title_template = 2131362693;
    public static final int top = 2131362696;
    public static final int topPanel = 2131362697;
    public static final int touch_outside = 2131362699;
    /**
     * transition_current_scene through transition_transform run from 2131362710 to 2131362714. The
     * transaction_ names declared later sit just below, at 2131362701 to 2131362707, because
     * "transa" sorts before "transi".
     */
    public static final int transition_current_scene = 2131362710;
    public static final int transition_layout_save = 2131362711;
    public static final int transition_position = 2131362712;
    public static final int transition_scene_layoutid_cache = 2131362713;
    public static final int transition_transform = 2131362714;
    public static final int triangle = 2131362715;
    /**
     * unchecked is 2131362723. unallocated_terminal_container and unallocated_title, declared
     * later, take 2131362721 and 2131362722, just below it.
     */
    public static final int unchecked = 2131362723;
    public static final int uniform = 2131362724;
    public static final int unlabeled = 2131362725;
    public static final int up = 2131362726;
    public static final int view_offset_helper = 2131362750;
    public static final int view_tree_lifecycle_owner = 2131362754;
    public static final int view_tree_saved_state_registry_owner = 2131362755;
    public static final int view_tree_view_model_store_owner = 2131362756;
    public static final int visible = 2131362757;
    public static final int visible_removing_fragment_view_tag = 2131362758;
    public static final int wide = 2131362766;
    public static final int withinBounds = 2131362768;
    public static final int wrap = 2131362769;
    public static final int wrap_content = 2131362770;
    public static final int zero_corner_chip = 2131362774;
    /**
     * This pair follows neither name order nor value order: start (2131362676) is declared before
     * end (2131362674). Both still fall between textWatcher at 2131362673 and textinput_counter at
     * 2131362677. Declaration order has no effect on compile-time constants, so these lines can be
     * moved freely.
     */
    public static final int text_input_start_icon = 2131362676;
    public static final int text_input_end_icon = 2131362674;

    /**
     * code is 2131362028, above clear_text at 2131362021 and close_button at 2131362025, and below
     * complete_icon at 2131362033.
     */
    public static final int code = 2131362028;

    /**
     * See multiply and nav_controller_view_tag above: this value fills the single number between
     * them.
     */
    public static final int navHost = 2131362342;

    /**
     * Fits between content at 2131362043 and contentPanel at 2131362046, one above content.
     */
    public static final int contentConstraintLayout = 2131362044;
    public static final int button_container = 2131361976;

    /**
     * Opens the terminal run at 2131362642. The run continues through terminal_connect,
     * terminal_connected, terminal_container and the others up to terminal_update_progress at
     * 2131362657.
     */
    public static final int terminalNavHost = 2131362642;
    public static final int linearLayout = 2131362250;
    public static final int unallocated_title = 2131362722;
    /**
     * type at 2131362720 sits just below the two unallocated_ names at 2131362721 and 2131362722,
     * and just above triangle at 2131362715 only after a gap.
     */
    public static final int type = 2131362720;
    /**
     * allocated_title at 2131361911 lies between aligned at 2131361908 and amount at 2131361914,
     * matching its string position.
     */
    public static final int allocated_title = 2131361911;

    /**
     * warning at 2131362760 lies between visible_removing_fragment_view_tag at 2131362758 and wide
     * at 2131362766.
     */
    public static final int warning = 2131362760;
    public static final int serialNumberInstruction = 2131362564;
    /**
     * midline_guideline at 2131362307 falls between middle at 2131362306 and mini at 2131362308.
     */
    public static final int midline_guideline = 2131362307;
    public static final int input = 2131362223;
    public static final int app_label = 2131361921;
    /**
     * signature_view at 2131362574 comes just below sin at 2131362575.
     */
    public static final int signature_view = 2131362574;

    /**
     * payment_info_guideline and payment_login (2131362401 and 2131362402) fill the gap between
     * pathRelative at 2131362400 and percent at 2131362404.
     */
    public static final int payment_info_guideline = 2131362401;
    public static final int retry_button = 2131362508;
    public static final int transaction_qr_info = 2131362704;
    public static final int description = 2131362076;
    /**
     * qr_image at 2131362471 and quit_button at 2131362472 sit between progress_horizontal at
     * 2131362470 and radio at 2131362473.
     */
    public static final int qr_image = 2131362471;
    public static final int refund_login = 2131362492;

    public static final int login_card_container = 2131362263;
    public static final int pairing_login = 2131362388;

    public static final int refund_receipt = 2131362494;
    public static final int print_error = 2131362456;
    public static final int refund_complete = 2131362491;

    /**
     * The transaction_ names are all declared outside the sorted run. Across the groups below they
     * take 2131362701 through 2131362707, ending with transaction_warning.
     */
    public static final int transaction_processing = 2131362703;
    public static final int progressBar = 2131362463;
    public static final int terminal_on_info = 2131362650;

    public static final int split_guideline = 2131362595;
    /**
     * error at 2131362129 precedes error_image, error_info and error_title at 2131362132 to
     * 2131362134, keeping string order across both blocks.
     */
    public static final int error = 2131362129;
    /**
     * cardMachinesFound at 2131361989 sits just below card_description at 2131361990, since 'M'
     * sorts before '_'.
     */
    public static final int cardMachinesFound = 2131361989;
    public static final int transaction_retry_auth = 2131362705;

    /**
     * snackbar at 2131362579 heads the snackbar names: snackbar_action at 2131362580, then the
     * later snackbar_cancel_button and snackbar_text at 2131362582 and 2131362583.
     */
    public static final int snackbar = 2131362579;
    public static final int clear_button = 2131362020;
    public static final int password_input = 2131362397;
    public static final int receipt = 2131362477;
    public static final int close_button = 2131362025;

    public static final int terminal_info = 2131362647;
    public static final int receipt_container = 2131362480;
    /**
     * recyclerView (2131362487) and recycler_view (2131362488) are separate constants one apart.
     * As with the receipt fragment pair, the two spellings are not interchangeable.
     */
    public static final int recyclerView = 2131362487;

    public static final int terminal_connect = 2131362643;

    /**
     * printing_title at 2131362459 closes a run of six print names from 2131362454 to 2131362459:
     * print, printHost, print_error, printer_settings_link and printing_login come before it.
     */
    public static final int printing_title = 2131362459;
    public static final int refundHost = 2131362489;
    public static final int login_container = 2131362264;

    public static final int error_info = 2131362133;

    public static final int selection_list = 2131362561;
    public static final int title = 2131362690;
    public static final int terminal_select_button = 2131362652;

    public static final int continue_button = 2131362049;
    public static final int snackbar_cancel_button = 2131362582;
    public static final int title_container = 2131362692;
    /**
     * bluetooth_animation and bluetooth_troubleshooting (2131361944 and 2131361945) fit between
     * blocking at 2131361943 and bottom at 2131361946.
     */
    public static final int bluetooth_troubleshooting = 2131361945;

    public static final int bluetooth_animation = 2131361944;
    public static final int terminal_select = 2131362651;
    public static final int transaction_warning = 2131362707;

    /**
     * html_text at 2131362200 lies between honorRequest at 2131362197 and icon at 2131362201.
     */
    public static final int html_text = 2131362200;
    public static final int transaction_info = 2131362702;
    public static final int terminal_image = 2131362646;
    public static final int main_container = 2131362268;
    /**
     * card_machine_on_button at 2131361992 follows card_image at 2131361991 directly.
     */
    public static final int card_machine_on_button = 2131361992;
    public static final int done_button = 2131362104;
    public static final int cancel_button = 2131361986;
    public static final int terminal_tip = 2131362655;
    public static final int image_layout = 2131362214;
    public static final int transaction_complete = 2131362701;

    public static final int complete_image = 2131362034;

    /**
     * The image names from image through img_refund_unsuccessful cover 2131362210 to 2131362216
     * without a gap, with imageView3 at 2131362211 sorted ahead of the underscore names.
     */
    public static final int image_top_guideline = 2131362215;
    public static final int imageView3 = 2131362211;
    public static final int terminal_update = 2131362656;

    public static final int amount_guideline = 2131361915;

    /**
     * success_animation at 2131362625 falls between submit_area at 2131362622 and tabMode at
     * 2131362627.
     */
    public static final int success_animation = 2131362625;
    public static final int divider = 2131362096;
    /**
     * root_container at 2131362531 comes just before rounded at 2131362532, since "roo" sorts
     * before "rou".
     */
    public static final int root_container = 2131362531;
    public static final int image_centre_guideline = 2131362213;
    public static final int image_bottom_guideline = 2131362212;
    public static final int quit_button = 2131362472;
    public static final int terminal_list = 2131362648;
    public static final int error_image = 2131362132;
    public static final int transaction_signature = 2131362706;

    /**
     * loader at 2131362259 sits below login_button at 2131362262.
     */
    public static final int loader = 2131362259;
    public static final int payment_login = 2131362402;
    public static final int print = 2131362454;
    public static final int printHost = 2131362455;
    public static final int printer_settings_link = 2131362457;
    public static final int printing_login = 2131362458;
    public static final int recycler_view = 2131362488;
    public static final int refund_splash = 2131362495;
    public static final int snackbar_text = 2131362583;
    /**
     * splash at 2131362592 falls between special_effects_controller_view_tag at 2131362590 and
     * spline at 2131362593.
     */
    public static final int splash = 2131362592;
    public static final int terminal_connected = 2131362644;
    public static final int terminal_container = 2131362645;
    /**
     * unallocated_terminal_container at 2131362721 comes one below unallocated_title at
     * 2131362722, matching "unallocated_te" sorting before "unallocated_ti".
     */
    public static final int unallocated_terminal_container = 2131362721;
}
