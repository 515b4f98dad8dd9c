/*
 * Declares integer identifiers for drawable resources, one public static final int per resource
 * name. Code passes these to Android APIs such as ContextCompat.getDrawable or
 * ImageView.setImageResource to load the matching image. The class has no state and no methods, so
 * its constants can be read in any order. Every value shares the high half 0x7f08, and the values
 * rise strictly in declaration order, which is also the alphabetical order of the names. Some runs
 * of values in that sequence have no constant declared here.
 */
package com.melvavik.payment_ui_sdk;

/**
 * Each constant is a Java constant variable, because it is static, final and set from a literal.
 * Java copies such values into every class that reads them. If a value here changes, classes
 * already built against the old value keep the old number until they are rebuilt. A mismatch like
 * that makes them load a different drawable, or fail to find one.
 */
public final class R$drawable {
  /**
   * This is the lowest value in the class, 0x7f080013, and later entries count upward from it. The
   * next name, for example, is 0x7f080014, one higher. No constant in this class is 0, so a field
   * can use 0 to mean no drawable without clashing with any entry.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080013;

  public static final int abc_action_bar_item_background_material = 0x7f080014;

  public static final int abc_btn_borderless_material = 0x7f080015;

  public static final int abc_btn_check_material = 0x7f080016;

  /**
   * Names with the suffix _anim hold their own identifiers, distinct from their base names. Here
   * that is 0x7f080017 against 0x7f080016 for abc_btn_check_material. Passing one where the other
   * is expected compiles without complaint, since both are plain ints.
   */
  public static final int abc_btn_check_material_anim = 0x7f080017;

  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080018;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080019;

  public static final int abc_btn_colored_material = 0x7f08001a;

  public static final int abc_btn_default_mtrl_shape = 0x7f08001b;

  public static final int abc_btn_radio_material = 0x7f08001c;

  public static final int abc_btn_radio_material_anim = 0x7f08001d;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08001e;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08001f;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080020;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080021;

  public static final int abc_cab_background_internal_bg = 0x7f080022;

  public static final int abc_cab_background_top_material = 0x7f080023;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080024;

  public static final int abc_control_background_material = 0x7f080025;

  public static final int abc_dialog_material_background = 0x7f080026;

  public static final int abc_edit_text_material = 0x7f080027;

  public static final int abc_ic_ab_back_material = 0x7f080028;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080029;

  public static final int abc_ic_clear_material = 0x7f08002a;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08002b;

  public static final int abc_ic_go_search_api_material = 0x7f08002c;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08002d;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08002e;

  public static final int abc_ic_menu_overflow_material = 0x7f08002f;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080030;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080031;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080032;

  public static final int abc_ic_search_api_material = 0x7f080033;

  public static final int abc_ic_star_black_16dp = 0x7f080034;

  public static final int abc_ic_star_black_36dp = 0x7f080035;

  public static final int abc_ic_star_black_48dp = 0x7f080036;

  public static final int abc_ic_star_half_black_16dp = 0x7f080037;

  public static final int abc_ic_star_half_black_36dp = 0x7f080038;

  public static final int abc_ic_star_half_black_48dp = 0x7f080039;

  public static final int abc_ic_voice_search_api_material = 0x7f08003a;

  public static final int abc_item_background_holo_dark = 0x7f08003b;

  public static final int abc_item_background_holo_light = 0x7f08003c;

  public static final int abc_list_divider_material = 0x7f08003d;

  public static final int abc_list_divider_mtrl_alpha = 0x7f08003e;

  public static final int abc_list_focused_holo = 0x7f08003f;

  public static final int abc_list_longpressed_holo = 0x7f080040;

  public static final int abc_list_pressed_holo_dark = 0x7f080041;

  public static final int abc_list_pressed_holo_light = 0x7f080042;

  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080043;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f080044;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f080045;

  public static final int abc_list_selector_disabled_holo_light = 0x7f080046;

  public static final int abc_list_selector_holo_dark = 0x7f080047;

  public static final int abc_list_selector_holo_light = 0x7f080048;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080049;

  public static final int abc_popup_background_mtrl_mult = 0x7f08004a;

  public static final int abc_ratingbar_indicator_material = 0x7f08004b;

  public static final int abc_ratingbar_material = 0x7f08004c;

  public static final int abc_ratingbar_small_material = 0x7f08004d;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08004e;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08004f;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080050;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080051;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080052;

  public static final int abc_seekbar_thumb_material = 0x7f080053;

  public static final int abc_seekbar_tick_mark_material = 0x7f080054;

  public static final int abc_seekbar_track_material = 0x7f080055;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f080056;

  public static final int abc_spinner_textfield_background_material = 0x7f080057;

  public static final int abc_switch_thumb_material = 0x7f080058;

  public static final int abc_switch_track_mtrl_alpha = 0x7f080059;

  public static final int abc_tab_indicator_material = 0x7f08005a;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08005b;

  public static final int abc_text_cursor_material = 0x7f08005c;

  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08005d;

  public static final int abc_text_select_handle_left_mtrl_light = 0x7f08005e;

  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f08005f;

  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080060;

  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080061;

  public static final int abc_text_select_handle_right_mtrl_light = 0x7f080062;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080063;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f080064;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080065;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080066;

  public static final int abc_textfield_search_material = 0x7f080067;

  public static final int abc_vector_test = 0x7f080068;

  /**
   * The values jump from 0x7f080068 on the line above to 0x7f0800eb here. That leaves 130 values
   * between them with no constant in this class. Code must not derive an identifier by adding an
   * offset to a neighbour's value.
   */
  public static final int avd_hide_password = 0x7f0800eb;

  public static final int avd_show_password = 0x7f0800ec;

  public static final int btn_checkbox_checked_mtrl = 0x7f0800f0;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800f1;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f0800f2;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800f3;

  public static final int btn_radio_off_mtrl = 0x7f0800f4;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800f5;

  public static final int btn_radio_on_mtrl = 0x7f0800f6;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800f7;

  /**
   * The value 0x7f0800f8 lies between btn_radio_on_to_off_mtrl_animation (0x7f0800f7) and this
   * entry, and no constant here holds it.
   */
  public static final int common_full_open_on_phone = 0x7f0800f9;

  public static final int common_google_signin_btn_icon_dark = 0x7f0800fa;

  public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800fb;

  public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800fc;

  /**
   * 0x7f0800fd and 0x7f0800fe fall between the dark and light variants, and the class names
   * neither of them. A lookup that walks consecutive values from the dark entries would reach
   * numbers with no name here.
   */
  public static final int common_google_signin_btn_icon_light = 0x7f0800ff;

  public static final int common_google_signin_btn_icon_light_focused = 0x7f080100;

  public static final int common_google_signin_btn_icon_light_normal = 0x7f080101;

  public static final int common_google_signin_btn_text_dark = 0x7f080103;

  public static final int common_google_signin_btn_text_dark_focused = 0x7f080104;

  public static final int common_google_signin_btn_text_dark_normal = 0x7f080105;

  public static final int common_google_signin_btn_text_light = 0x7f080108;

  public static final int common_google_signin_btn_text_light_focused = 0x7f080109;

  public static final int common_google_signin_btn_text_light_normal = 0x7f08010a;

  /**
   * The values between 0x7f08010a and 0x7f08010d are not named in this class. The same holds for
   * 0x7f080102, 0x7f080106 and 0x7f080107 in the group above.
   */
  public static final int design_fab_background = 0x7f08010d;

  public static final int design_ic_visibility = 0x7f08010e;

  public static final int design_ic_visibility_off = 0x7f08010f;

  public static final int design_password_eye = 0x7f080110;

  public static final int design_snackbar_background = 0x7f080111;

  public static final int divider = 0x7f080112;

  /**
   * The ic_ group runs from 0x7f080115 to 0x7f08014b. Its names are alphabetical and its values
   * ascend, with small runs skipped: two values just before this entry, and two more before
   * ic_black_cross.
   */
  public static final int ic_absa = 0x7f080115;

  public static final int ic_black_cross = 0x7f080118;

  public static final int ic_bluetooth_failed = 0x7f080119;

  public static final int ic_bluetooth_off_and_on = 0x7f08011a;

  public static final int ic_cancel = 0x7f08011b;

  public static final int ic_capitec = 0x7f08011c;

  public static final int ic_card_declined = 0x7f08011d;

  public static final int ic_check_battery = 0x7f08011e;

  public static final int ic_clock_black_24dp = 0x7f08011f;

  public static final int ic_close = 0x7f080120;

  public static final int ic_complete = 0x7f080121;

  public static final int ic_email = 0x7f080122;

  public static final int ic_error = 0x7f080123;

  public static final int ic_exclamation_circle = 0x7f080124;

  public static final int ic_fnb = 0x7f080125;

  public static final int ic_forget_and_pair = 0x7f080126;

  public static final int ic_generic_error = 0x7f080127;

  public static final int ic_keyboard_black_24dp = 0x7f080128;

  public static final int ic_login = 0x7f080129;

  /**
   * Three values, 0x7f08012a to 0x7f08012c, lie between ic_login and this entry with no constant
   * here.
   */
  public static final int ic_mtrl_checked_circle = 0x7f08012d;

  public static final int ic_mtrl_chip_checked_black = 0x7f08012e;

  public static final int ic_mtrl_chip_checked_circle = 0x7f08012f;

  public static final int ic_mtrl_chip_close_circle = 0x7f080130;

  public static final int ic_nedbank = 0x7f080131;

  public static final int ic_no_connection = 0x7f080132;

  public static final int ic_password = 0x7f080133;

  public static final int ic_payment_cancelled = 0x7f080134;

  public static final int ic_payment_failed = 0x7f080135;

  public static final int ic_payment_successful = 0x7f080136;

  public static final int ic_payment_timedout = 0x7f080137;

  public static final int ic_pin = 0x7f080138;

  public static final int ic_print = 0x7f080139;

  public static final int ic_processing_payment = 0x7f08013a;

  public static final int ic_profile = 0x7f08013b;

  public static final int ic_reader_connected = 0x7f08013c;

  public static final int ic_refund = 0x7f08013d;

  public static final int ic_refund_successful = 0x7f08013e;

  public static final int ic_refund_unsuccessful = 0x7f08013f;

  public static final int ic_restart_app = 0x7f080140;

  public static final int ic_restart_device = 0x7f080141;

  public static final int ic_serial_number = 0x7f080142;

  public static final int ic_sms = 0x7f080143;

  public static final int ic_standard = 0x7f080144;

  public static final int ic_success = 0x7f080145;

  public static final int ic_success_circle = 0x7f080146;

  public static final int ic_tap = 0x7f080147;

  public static final int ic_terminal_update = 0x7f080148;

  public static final int ic_voda_pay = 0x7f080149;

  public static final int ic_wrong_device_connected = 0x7f08014a;

  public static final int ic_yoco_logo = 0x7f08014b;

  /**
   * The img_ constants form four prefixed sets, and the sets are not the same size. img_go_ has 7
   * entries, img_lite_ has 8, img_neo_ has 3 and img_pro_ has 9. Code that builds a choice from a
   * prefix and a suffix must check that the pairing exists. For example, there is no
   * img_neo_enter_pin, although img_go_, img_lite_ and img_pro_ each declare an enter_pin entry.
   */
  public static final int img_go_enter_pin = 0x7f08014d;

  public static final int img_go_insert = 0x7f08014e;

  public static final int img_go_insert_swipe = 0x7f08014f;

  public static final int img_go_power_button = 0x7f080150;

  public static final int img_go_select = 0x7f080151;

  public static final int img_go_swipe = 0x7f080152;

  public static final int img_go_tap_insert = 0x7f080153;

  public static final int img_lite_add_tip = 0x7f080154;

  public static final int img_lite_enter_pin = 0x7f080155;

  public static final int img_lite_insert = 0x7f080156;

  public static final int img_lite_insert_swipe = 0x7f080157;

  public static final int img_lite_pairing = 0x7f080158;

  public static final int img_lite_power_button = 0x7f080159;

  public static final int img_lite_select = 0x7f08015a;

  public static final int img_lite_swipe = 0x7f08015b;

  /**
   * img_neo_ declares only add_tip, power_button and select. So a lookup for insert, swipe,
   * pairing or enter_pin has no neo constant to fall back on.
   */
  public static final int img_neo_add_tip = 0x7f08015c;

  public static final int img_neo_power_button = 0x7f08015d;

  public static final int img_neo_select = 0x7f08015e;

  public static final int img_pro_add_tip = 0x7f08015f;

  public static final int img_pro_enter_pin = 0x7f080160;

  public static final int img_pro_insert = 0x7f080161;

  public static final int img_pro_insert_swipe = 0x7f080162;

  public static final int img_pro_pairing = 0x7f080163;

  public static final int img_pro_power_button = 0x7f080164;

  public static final int img_pro_select = 0x7f080165;

  public static final int img_pro_swipe = 0x7f080166;

  public static final int img_pro_tap_insert = 0x7f080167;

  /**
   * After img_pro_tap_insert at 0x7f080167, the next named value is 0x7f080171. The nine values
   * between them are not declared in this class.
   */
  public static final int material_ic_calendar_black_24dp = 0x7f080171;

  public static final int material_ic_clear_black_24dp = 0x7f080172;

  public static final int material_ic_edit_black_24dp = 0x7f080173;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080174;

  /**
   * This entry is 0x7f080177, three above the left-arrow entry at 0x7f080174. The two values
   * between them have no constant here.
   */
  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080177;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080178;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080179;

  /**
   * The two values 0x7f08017a and 0x7f08017b are skipped before this entry. Further on, single
   * values are skipped at 0x7f080182 and 0x7f080184.
   */
  public static final int mtrl_dialog_background = 0x7f08017c;

  public static final int mtrl_dropdown_arrow = 0x7f08017d;

  public static final int mtrl_ic_arrow_drop_down = 0x7f08017e;

  public static final int mtrl_ic_arrow_drop_up = 0x7f08017f;

  public static final int mtrl_ic_cancel = 0x7f080180;

  public static final int mtrl_ic_error = 0x7f080181;

  public static final int mtrl_popupmenu_background = 0x7f080183;

  public static final int mtrl_tabs_default_indicator = 0x7f080185;

  public static final int navigation_empty_icon = 0x7f080186;

  public static final int notification_action_background = 0x7f080187;

  public static final int notification_bg = 0x7f080188;

  public static final int notification_bg_low = 0x7f080189;

  public static final int notification_bg_low_normal = 0x7f08018a;

  public static final int notification_bg_low_pressed = 0x7f08018b;

  public static final int notification_bg_normal = 0x7f08018c;

  public static final int notification_bg_normal_pressed = 0x7f08018d;

  public static final int notification_icon_background = 0x7f08018e;

  public static final int notification_template_icon_bg = 0x7f08018f;

  public static final int notification_template_icon_low_bg = 0x7f080190;

  public static final int notification_tile_bg = 0x7f080191;

  public static final int notify_panel_notification_icon_bg = 0x7f080192;

  /**
   * The rounded_ and later entries start at 0x7f080201, after notify_panel_notification_icon_bg at
   * 0x7f080192. That leaves 110 unnamed values between the two blocks.
   */
  public static final int rounded_button = 0x7f080201;

  public static final int rounded_button_default = 0x7f080202;

  public static final int rounded_button_disabled = 0x7f080203;

  public static final int rounded_button_disabled_default = 0x7f080204;

  public static final int rounded_button_disabled_right = 0x7f080205;

  public static final int rounded_button_right = 0x7f080206;

  public static final int rounded_button_send_receipt = 0x7f080207;

  public static final int rounded_button_send_receipt_disabled = 0x7f080208;

  /**
   * The _states entries and the plain, _default and _disabled entries each have distinct
   * identifiers. A view given one of them loads only that resource, whatever the others contain.
   */
  public static final int rounded_button_states = 0x7f080209;

  public static final int rounded_button_states_send_receipt = 0x7f08020a;

  public static final int rounded_complete_outline = 0x7f08020b;

  public static final int rounded_error_outline = 0x7f08020c;

  public static final int rounded_outline = 0x7f08020d;

  public static final int rounded_outline_button_default = 0x7f08020e;

  public static final int rounded_outline_button_disabled = 0x7f08020f;

  public static final int rounded_outline_button_states = 0x7f080210;

  public static final int secondary_rounded_button_default = 0x7f080211;

  public static final int secondary_rounded_button_states = 0x7f080212;

  public static final int signature_background = 0x7f080213;

  /**
   * 0x7f080214 is skipped before this entry, and the two entries after it are consecutive.
   */
  public static final int test_custom_background = 0x7f080215;

  public static final int tooltip_frame_dark = 0x7f080216;

  /**
   * This is the highest value in the class, 0x7f080217.
   */
  public static final int tooltip_frame_light = 0x7f080217;
}
