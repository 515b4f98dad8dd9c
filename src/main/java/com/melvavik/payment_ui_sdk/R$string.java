/*
 * Declares a flat table of public static final int constants, one per named string entry, for
 * other code to refer to by name; nothing here reads or changes them. Most fields get their value
 * in the declaration, which makes them compile-time constants that the compiler copies into any
 * class using them. 92 fields are declared blank and get their values once in the static
 * initializer at the end, which runs when the class is initialised, before another class first
 * reads one of them. In the onoSDK_, paymentsSdk_, printErrors_ and transactionErrors_ families
 * the values go up by one in declaration order, and the blank fields fill their own places in that
 * sequence.
 */
package com.melvavik.payment_ui_sdk;

/**
 * Marked final so the table cannot be subclassed. The class has only fields and one static
 * initializer, so initialising it does nothing but assign the blank fields.
 */
public final class R$string {
  /**
   * ABORTED through PROCESSING hold the five consecutive values 2131951616 to 2131951620. They
   * sort ahead of every lowercase name because uppercase letters come first in character order.
   * The lowercase approved, declined, failed and processing further down are separate fields with
   * their own values, so a caller gets a different value depending on which spelling it uses.
   */
  public static final int ABORTED = 2131951616;
  
  public static final int APPROVED = 2131951617;
  
  public static final int DECLINED = 2131951618;
  
  public static final int FAILED = 2131951619;
  
  public static final int PROCESSING = 2131951620;
  
  /**
   * The abc_ run spans 27 fields from 2131951621 to 2131951647, each one above the field before
   * it. Giving a new field in the middle of the run its own value would break that pattern,
   * although the language does not check it.
   */
  public static final int abc_action_bar_home_description = 2131951621;
  
  public static final int abc_action_bar_up_description = 2131951622;
  
  public static final int abc_action_menu_overflow_description = 2131951623;
  
  public static final int abc_action_mode_done = 2131951624;
  
  public static final int abc_activity_chooser_view_see_all = 2131951625;
  
  public static final int abc_activitychooserview_choose_application = 2131951626;
  
  public static final int abc_capital_off = 2131951627;
  
  public static final int abc_capital_on = 2131951628;
  
  public static final int abc_menu_alt_shortcut_label = 2131951629;
  
  public static final int abc_menu_ctrl_shortcut_label = 2131951630;
  
  public static final int abc_menu_delete_shortcut_label = 2131951631;
  
  public static final int abc_menu_enter_shortcut_label = 2131951632;
  
  public static final int abc_menu_function_shortcut_label = 2131951633;
  
  public static final int abc_menu_meta_shortcut_label = 2131951634;
  
  public static final int abc_menu_shift_shortcut_label = 2131951635;
  
  public static final int abc_menu_space_shortcut_label = 2131951636;
  
  public static final int abc_menu_sym_shortcut_label = 2131951637;
  
  public static final int abc_prepend_shortcut_label = 2131951638;
  
  public static final int abc_search_hint = 2131951639;
  
  public static final int abc_searchview_description_clear = 2131951640;
  
  public static final int abc_searchview_description_query = 2131951641;
  
  public static final int abc_searchview_description_search = 2131951642;
  
  public static final int abc_searchview_description_submit = 2131951643;
  
  public static final int abc_searchview_description_voice = 2131951644;
  
  public static final int abc_shareactionprovider_share_with = 2131951645;
  
  public static final int abc_shareactionprovider_share_with_application = 2131951646;
  
  public static final int abc_toolbar_collapse_description = 2131951647;
  
  /**
   * Sorts after the abc_ run because 'c' comes before 'o'. Its value, 2131951648, follows directly
   * after abc_toolbar_collapse_description (2131951647).
   */
  public static final int aborting_tip_request = 2131951648;
  
  public static final int add_tip = 2131951649;
  
  /**
   * add_tip holds 2131951649 and app_name holds 2131951652, so no field here has 2131951650 or
   * 2131951651. The numbering has holes, and a field's value cannot be worked out from its
   * neighbour alone.
   */
  public static final int app_name = 2131951652;
  
  public static final int app_selection_timeout = 2131951653;
  
  public static final int app_title = 2131951654;
  
  public static final int appbar_scrolling_view_behavior = 2131951655;
  
  public static final int application_selection_heading = 2131951656;
  
  public static final int application_selection_on_card_machine = 2131951657;
  
  public static final int application_selection_on_phone = 2131951658;
  
  /**
   * approved (2131951659), APPROVED (2131951617), onoSDK_approved (2131953142) and onoSDK_APPROVED
   * (2131953101) are four distinct fields with four distinct values. Treating one as another
   * compares unequal.
   */
  public static final int approved = 2131951659;
  
  public static final int approved_heading = 2131951660;
  
  public static final int arpc_missing_required = 2131951661;
  
  public static final int authorization_failed = 2131951662;
  
  public static final int authorizing_heading = 2131951663;
  
  public static final int auto_cancelled_message = 2131951664;
  
  public static final int bad_state = 2131951665;
  
  /**
   * Has no initializer, so it is not a constant expression: it cannot be a switch case label or an
   * annotation value, and callers read its value at run time. The static initializer gives it
   * 2131951666, between bad_state (2131951665) and bottom_sheet_behavior (2131951670).
   * paymentsSdk_bluetooth_not_enabled_error_message, by contrast, is a compile-time constant.
   */
  public static final int bluetooth_not_enabled_error_message;
  
  public static final int bottom_sheet_behavior = 2131951670;
  
  /**
   * btn_0 to btn_9, btn_00, btn_confirm and btn_esc take the thirteen values 2131951672 to
   * 2131951684. btn_00 sorts between btn_0 and btn_1 in character order, so its value, 2131951673,
   * falls between theirs. The onoSDK_btn_ fields repeat the same thirteen names at 2131953148 to
   * 2131953160.
   */
  public static final int btn_0 = 2131951672;
  
  public static final int btn_00 = 2131951673;
  
  public static final int btn_1 = 2131951674;
  
  public static final int btn_2 = 2131951675;
  
  public static final int btn_3 = 2131951676;
  
  public static final int btn_4 = 2131951677;
  
  public static final int btn_5 = 2131951678;
  
  public static final int btn_6 = 2131951679;
  
  public static final int btn_7 = 2131951680;
  
  public static final int btn_8 = 2131951681;
  
  public static final int btn_9 = 2131951682;
  
  public static final int btn_confirm = 2131951683;
  
  public static final int btn_esc = 2131951684;
  
  /**
   * busy_processing holds 2131951685 and cancel_payments holds 2131951687, another point where a
   * value in the range has no field.
   */
  public static final int busy_processing = 2131951685;
  
  public static final int cancel_payments = 2131951687;
  
  public static final int cancelled = 2131951688;
  
  public static final int cancelled_app = 2131951689;
  
  /**
   * Blank until the static initializer sets it to 2131951690, exactly between cancelled_app
   * (2131951689) and cancelled_heading (2131951691). Its place in the sequence is the same as if
   * it had an initializer. Only the way callers see it differs, since they read it at run time
   * instead of having the number compiled in.
   */
  public static final int cancelled_error_message;
  
  public static final int cancelled_heading = 2131951691;
  
  public static final int cancelled_reader = 2131951692;
  
  public static final int cancelling_heading = 2131951693;
  
  public static final int cancelling_tip_request = 2131951694;
  
  public static final int card_not_read = 2131951695;
  
  public static final int card_not_supported = 2131951696;
  
  public static final int card_presentation_timeout = 2131951697;
  
  public static final int card_removed = 2131951698;
  
  /**
   * Jumps from card_removed (2131951698) to 2131951729, so 30 values lie between the two
   * neighbours with no field in this table.
   */
  public static final int character_counter_content_description = 2131951729;
  
  public static final int character_counter_overflowed_content_description = 2131951730;
  
  public static final int character_counter_pattern = 2131951731;
  
  public static final int charge_error = 2131951732;
  
  public static final int chip_not_read = 2131951733;
  
  public static final int chip_text = 2131951734;
  
  public static final int clear = 2131951735;
  
  public static final int clear_text_end_icon_content_description = 2131951736;
  
  /**
   * The common_ fields run from 2131951738 to 2131951771. common_close_button,
   * common_dismiss_button and common_login_again_button are blank and get 2131951740, 2131951743
   * and 2131951761. No field here holds 2131951742, 2131951750 or 2131951752.
   */
  public static final int common_cancel_button = 2131951738;
  
  public static final int common_clear_button = 2131951739;
  
  /**
   * Set to 2131951740 in the static initializer, between common_clear_button (2131951739) and
   * common_confirm_button (2131951741). Because it is blank, it cannot be a case label in a
   * switch, while both of its neighbours can.
   */
  public static final int common_close_button;
  
  public static final int common_confirm_button = 2131951741;
  
  /**
   * Set to 2131951743 in the static initializer. common_confirm_button holds 2131951741, and no
   * field in the table takes 2131951742.
   */
  public static final int common_dismiss_button;
  
  public static final int common_done_button = 2131951744;
  
  public static final int common_erase_button = 2131951745;
  
  public static final int common_google_play_services_enable_button = 2131951746;
  
  public static final int common_google_play_services_enable_text = 2131951747;
  
  public static final int common_google_play_services_enable_title = 2131951748;
  
  public static final int common_google_play_services_install_button = 2131951749;
  
  public static final int common_google_play_services_install_title = 2131951751;
  
  public static final int common_google_play_services_notification_ticker = 2131951753;
  
  public static final int common_google_play_services_unknown_issue = 2131951754;
  
  public static final int common_google_play_services_unsupported_text = 2131951755;
  
  public static final int common_google_play_services_update_button = 2131951756;
  
  public static final int common_google_play_services_update_text = 2131951757;
  
  public static final int common_google_play_services_update_title = 2131951758;
  
  public static final int common_google_play_services_updating_text = 2131951759;
  
  public static final int common_google_play_services_wear_update_text = 2131951760;
  
  /**
   * Set to 2131951761 in the static initializer, between the common_ field holding 2131951760 and
   * common_no_button (2131951762).
   */
  public static final int common_login_again_button;
  
  public static final int common_no_button = 2131951762;
  
  public static final int common_open_on_phone = 2131951763;
  
  public static final int common_quit_button = 2131951764;
  
  public static final int common_retry = 2131951765;
  
  public static final int common_retry_button = 2131951766;
  
  public static final int common_signin_button_text = 2131951767;
  
  public static final int common_signin_button_text_long = 2131951768;
  
  public static final int common_yes_button = 2131951769;
  
  public static final int common_yes_cancel_button = 2131951770;
  
  public static final int common_yes_quit_button = 2131951771;
  
  /**
   * confirm (2131951772) is separate from btn_confirm (2131951683), common_confirm_button
   * (2131951741), onoSDK_confirm (2131953176) and onoSDK_btn_confirm (2131953159).
   */
  public static final int confirm = 2131951772;
  
  public static final int confirmation_failed = 2131951773;
  
  public static final int connected = 2131951774;
  
  public static final int connection_error = 2131951775;
  
  public static final int declined = 2131951779;
  
  public static final int declined_card_terminal = 2131951780;
  
  public static final int declined_heading = 2131951781;
  
  /**
   * Jumps from declined_heading (2131951781) to 2131952312, the largest gap between neighbouring
   * inline values in this table.
   */
  public static final int desc_go_terminal = 2131952312;
  
  public static final int disconnected = 2131952313;
  
  public static final int enter_pin = 2131952314;
  
  public static final int enter_pin_heading = 2131952315;
  
  public static final int enter_pin_last_attempt = 2131952316;
  
  public static final int enter_pin_retry = 2131952317;
  
  public static final int error_heading = 2131952318;
  
  public static final int error_icon_content_description = 2131952319;
  
  public static final int example_template_string = 2131952320;
  
  public static final int exposed_dropdown_menu_content_description = 2131952321;
  
  public static final int fab_transformation_scrim_behavior = 2131952322;
  
  public static final int fab_transformation_sheet_behavior = 2131952323;
  
  public static final int failed = 2131952324;
  
  public static final int failed_bluetooth_disabled = 2131952325;
  
  public static final int failed_terminal_incorrect_version = 2131952326;
  
  public static final int failed_terminal_state = 2131952327;
  
  /**
   * fetch_files_failed holds 2131952332 and failed_terminal_state holds 2131952327. No field here
   * takes 2131952328 to 2131952331.
   */
  public static final int fetch_files_failed = 2131952332;
  
  public static final int fetching_p2pe_files = 2131952333;
  
  public static final int finalizing_heading = 2131952334;
  
  public static final int headline = 2131952342;
  
  public static final int hide_bottom_view_on_scroll_behavior = 2131952343;
  
  public static final int icon_content_description = 2131952346;
  
  public static final int in_flight = 2131952349;
  
  public static final int in_progress = 2131952350;
  
  public static final int incorrect_pin_insert = 2131952351;
  
  public static final int info_missing = 2131952352;
  
  public static final int injecting_keys = 2131952353;
  
  public static final int insert_card = 2131952354;
  
  public static final int insert_only = 2131952355;
  
  public static final int insert_swipe = 2131952356;
  
  public static final int insert_swipe_card = 2131952357;
  
  public static final int integrated_null_activity = 2131952358;
  
  public static final int invalid_amount = 2131952359;
  
  public static final int invalid_authorization_payload = 2131952360;
  
  public static final int invalid_client_transaction_id = 2131952361;
  
  public static final int invalid_currency = 2131952362;
  
  public static final int invalid_presentation_mode = 2131952363;
  
  public static final int invalid_serial = 2131952364;
  
  public static final int iso_no_code = 2131952365;
  
  public static final int iso_result_mismatch = 2131952366;
  
  public static final int iso_update_required = 2131952367;
  
  public static final int item_view_role_description = 2131952368;
  
  /**
   * Blank. The static initializer sets it to 2131952376, which falls in the long gap between
   * item_view_role_description (2131952368) and material_clock_display_divider (2131952408).
   * paymentsSdk_location_not_enabled_error_message, the field with the same name plus a prefix, is
   * a compile-time constant (2131953347).
   */
  public static final int location_not_enabled_error_message;
  
  /**
   * The material_ values are not consecutive. They run 2131952408 to 2131952413, then jump to
   * 2131952419 for the slider fields, and 2131952422 has no field between material_timepicker_am
   * and material_timepicker_hour.
   */
  public static final int material_clock_display_divider = 2131952408;
  
  public static final int material_clock_toggle_content_description = 2131952409;
  
  public static final int material_hour_selection = 2131952410;
  
  public static final int material_hour_suffix = 2131952411;
  
  public static final int material_minute_selection = 2131952412;
  
  public static final int material_minute_suffix = 2131952413;
  
  public static final int material_slider_range_end = 2131952419;
  
  public static final int material_slider_range_start = 2131952420;
  
  public static final int material_timepicker_am = 2131952421;
  
  public static final int material_timepicker_hour = 2131952423;
  
  public static final int material_timepicker_minute = 2131952424;
  
  public static final int material_timepicker_pm = 2131952425;
  
  public static final int material_timepicker_select_time = 2131952426;
  
  public static final int merchant_not_authorized = 2131952437;
  
  /**
   * The mtrl_ run covers 35 fields from 2131952445 to 2131952479, each one above the field before
   * it.
   */
  public static final int mtrl_badge_numberless_content_description = 2131952445;
  
  public static final int mtrl_chip_close_icon_content_description = 2131952446;
  
  public static final int mtrl_exceed_max_badge_number_content_description = 2131952447;
  
  public static final int mtrl_exceed_max_badge_number_suffix = 2131952448;
  
  public static final int mtrl_picker_a11y_next_month = 2131952449;
  
  public static final int mtrl_picker_a11y_prev_month = 2131952450;
  
  public static final int mtrl_picker_announce_current_selection = 2131952451;
  
  public static final int mtrl_picker_cancel = 2131952452;
  
  public static final int mtrl_picker_confirm = 2131952453;
  
  public static final int mtrl_picker_date_header_selected = 2131952454;
  
  public static final int mtrl_picker_date_header_title = 2131952455;
  
  public static final int mtrl_picker_date_header_unselected = 2131952456;
  
  public static final int mtrl_picker_day_of_week_column_header = 2131952457;
  
  public static final int mtrl_picker_invalid_format = 2131952458;
  
  public static final int mtrl_picker_invalid_format_example = 2131952459;
  
  public static final int mtrl_picker_invalid_format_use = 2131952460;
  
  public static final int mtrl_picker_invalid_range = 2131952461;
  
  public static final int mtrl_picker_navigate_to_year_description = 2131952462;
  
  public static final int mtrl_picker_out_of_range = 2131952463;
  
  public static final int mtrl_picker_range_header_only_end_selected = 2131952464;
  
  public static final int mtrl_picker_range_header_only_start_selected = 2131952465;
  
  public static final int mtrl_picker_range_header_selected = 2131952466;
  
  public static final int mtrl_picker_range_header_title = 2131952467;
  
  public static final int mtrl_picker_range_header_unselected = 2131952468;
  
  public static final int mtrl_picker_save = 2131952469;
  
  public static final int mtrl_picker_text_input_date_hint = 2131952470;
  
  public static final int mtrl_picker_text_input_date_range_end_hint = 2131952471;
  
  public static final int mtrl_picker_text_input_date_range_start_hint = 2131952472;
  
  public static final int mtrl_picker_text_input_day_abbr = 2131952473;
  
  public static final int mtrl_picker_text_input_month_abbr = 2131952474;
  
  public static final int mtrl_picker_text_input_year_abbr = 2131952475;
  
  public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131952476;
  
  public static final int mtrl_picker_toggle_to_day_selection = 2131952477;
  
  public static final int mtrl_picker_toggle_to_text_input_mode = 2131952478;
  
  public static final int mtrl_picker_toggle_to_year_selection = 2131952479;
  
  public static final int nav_app_bar_navigate_up_description = 2131952481;
  
  public static final int nav_app_bar_open_drawer_description = 2131952482;
  
  public static final int new_payment = 2131952483;
  
  /**
   * no_authorization_response holds 2131952486 and new_payment holds 2131952483, so two values
   * between them have no field here.
   */
  public static final int no_authorization_response = 2131952486;
  
  public static final int no_connectivity = 2131952487;
  
  public static final int no_finalization_data = 2131952489;
  
  public static final int no_internet = 2131952490;
  
  public static final int no_server_response = 2131952491;
  
  public static final int no_signature = 2131952492;
  
  public static final int no_switch_transaction_id = 2131952493;
  
  public static final int no_terminal = 2131952494;
  
  public static final int no_transaction_action = 2131952495;
  
  public static final int no_transaction_fail = 2131952496;
  
  public static final int not_found = 2131952497;
  
  public static final int not_whitelisted = 2131952498;
  
  public static final int null_auth_token = 2131952499;
  
  public static final int null_merchant_id = 2131952500;
  
  /**
   * The onoSDK_ family covers 301 fields, from 2131953004 here to 2131953304 at
   * onoSDK_verifying_rki, each one above the field before it. The two-digit codes in the names
   * skip 48 to 50, 70 to 74, 76 and 97. The field after onoSDK_47 (2131953051) is onoSDK_51, with
   * 2131953052, so the values leave no room for the missing codes.
   */
  public static final int onoSDK_00_approved = 2131953004;
  
  public static final int onoSDK_01_refer_to_card_issuer = 2131953005;
  
  public static final int onoSDK_02_refer_to_card_issuer_special_condition = 2131953006;
  
  public static final int onoSDK_03_invalid_merchant = 2131953007;
  
  public static final int onoSDK_04_pick_up_card = 2131953008;
  
  public static final int onoSDK_05_do_not_honor = 2131953009;
  
  public static final int onoSDK_06_error = 2131953010;
  
  public static final int onoSDK_07_pick_up_card_special_condition = 2131953011;
  
  public static final int onoSDK_08_honor_with_identification = 2131953012;
  
  public static final int onoSDK_09_request_in_progress = 2131953013;
  
  public static final int onoSDK_10_approved_partial = 2131953014;
  
  public static final int onoSDK_11_approved_vip = 2131953015;
  
  public static final int onoSDK_12_invalid_transaction = 2131953016;
  
  public static final int onoSDK_13_invalid_amount = 2131953017;
  
  public static final int onoSDK_14_invalid_card_number = 2131953018;
  
  public static final int onoSDK_15_no_such_issuer = 2131953019;
  
  public static final int onoSDK_16_approved_update_track3 = 2131953020;
  
  public static final int onoSDK_17_customer_cancellation = 2131953021;
  
  public static final int onoSDK_18_customer_dispute = 2131953022;
  
  public static final int onoSDK_19_re_enter_transaction = 2131953023;
  
  public static final int onoSDK_20_invalid_response = 2131953024;
  
  public static final int onoSDK_21_no_action_taken = 2131953025;
  
  public static final int onoSDK_22_suspected_malfunction = 2131953026;
  
  public static final int onoSDK_23_unacceptable_transaction_fee = 2131953027;
  
  public static final int onoSDK_24_file_update_not_supported = 2131953028;
  
  public static final int onoSDK_25_unable_to_locate_record = 2131953029;
  
  public static final int onoSDK_26_duplicate_record = 2131953030;
  
  public static final int onoSDK_27_file_update_field_edit_error = 2131953031;
  
  public static final int onoSDK_28_file_update_file_locked = 2131953032;
  
  public static final int onoSDK_29_file_update_failed = 2131953033;
  
  public static final int onoSDK_30_format_error = 2131953034;
  
  public static final int onoSDK_31_bank_not_supported = 2131953035;
  
  public static final int onoSDK_32_completed_partially = 2131953036;
  
  public static final int onoSDK_33_expired_card_pick_up = 2131953037;
  
  public static final int onoSDK_34_suspected_fraud_pick_up = 2131953038;
  
  public static final int onoSDK_35_contact_acquirer_pick_up = 2131953039;
  
  public static final int onoSDK_36_restricted_card_pick_up = 2131953040;
  
  public static final int onoSDK_37_call_acquirer_security_pick_up = 2131953041;
  
  public static final int onoSDK_38_pin_tries_exceeded_pick_up = 2131953042;
  
  public static final int onoSDK_39_no_credit_account = 2131953043;
  
  public static final int onoSDK_40_function_not_supported = 2131953044;
  
  public static final int onoSDK_41_lost_card_pick_up = 2131953045;
  
  public static final int onoSDK_42_no_universal_account = 2131953046;
  
  public static final int onoSDK_43_stolen_card_pick_up = 2131953047;
  
  public static final int onoSDK_44_no_investment_account = 2131953048;
  
  public static final int onoSDK_45_account_closed = 2131953049;
  
  public static final int onoSDK_46_identification_required = 2131953050;
  
  public static final int onoSDK_47_identification_cross_check_required = 2131953051;
  
  /**
   * The next value after onoSDK_47_identification_cross_check_required, even though the code in
   * the name jumps from 47 to 51.
   */
  public static final int onoSDK_51_not_sufficient_funds = 2131953052;
  
  public static final int onoSDK_52_no_check_account = 2131953053;
  
  public static final int onoSDK_53_no_savings_account = 2131953054;
  
  public static final int onoSDK_54_expired_card = 2131953055;
  
  public static final int onoSDK_55_incorrect_pin = 2131953056;
  
  public static final int onoSDK_56_no_card_record = 2131953057;
  
  public static final int onoSDK_57_transaction_not_permitted_to_cardholder = 2131953058;
  
  public static final int onoSDK_58_transaction_not_permitted_on_terminal = 2131953059;
  
  public static final int onoSDK_59_suspected_fraud = 2131953060;
  
  public static final int onoSDK_60_contact_acquirer = 2131953061;
  
  public static final int onoSDK_61_exceeds_withdrawal_limit = 2131953062;
  
  public static final int onoSDK_62_restricted_card = 2131953063;
  
  public static final int onoSDK_63_security_violation = 2131953064;
  
  public static final int onoSDK_64_original_amount_incorrect = 2131953065;
  
  public static final int onoSDK_65_exceeds_withdrawal_frequency = 2131953066;
  
  public static final int onoSDK_66_call_acquirer_security = 2131953067;
  
  public static final int onoSDK_67_hard_capture = 2131953068;
  
  public static final int onoSDK_68_response_received_too_late = 2131953069;
  
  public static final int onoSDK_69_advice_received_too_late = 2131953070;
  
  /**
   * Follows onoSDK_69_advice_received_too_late (2131953070) with the very next value, 2131953071,
   * although the name jumps from 69 to 75.
   */
  public static final int onoSDK_75_pin_tries_exceeded = 2131953071;
  
  public static final int onoSDK_77_intervene_bank_approval_required = 2131953072;
  
  public static final int onoSDK_78_intervene_bank_approval_required_for_partial_amount = 2131953073;
  
  /**
   * onoSDK_79 to onoSDK_89 all end in _declined but are eleven separate fields, 2131953074 to
   * 2131953084. Callers that compare against one of them match only that exact value.
   */
  public static final int onoSDK_79_declined = 2131953074;
  
  public static final int onoSDK_80_declined = 2131953075;
  
  public static final int onoSDK_81_declined = 2131953076;
  
  public static final int onoSDK_82_declined = 2131953077;
  
  public static final int onoSDK_83_declined = 2131953078;
  
  public static final int onoSDK_84_declined = 2131953079;
  
  public static final int onoSDK_85_declined = 2131953080;
  
  public static final int onoSDK_86_declined = 2131953081;
  
  public static final int onoSDK_87_declined = 2131953082;
  
  public static final int onoSDK_88_declined = 2131953083;
  
  public static final int onoSDK_89_declined = 2131953084;
  
  public static final int onoSDK_90_cut_off_in_progress = 2131953085;
  
  public static final int onoSDK_91_issuer_or_switch_inoperative = 2131953086;
  
  public static final int onoSDK_92_routing_error = 2131953087;
  
  public static final int onoSDK_93_violation_of_law = 2131953088;
  
  public static final int onoSDK_94_duplicate_transaction = 2131953089;
  
  public static final int onoSDK_95_reconcile_error = 2131953090;
  
  public static final int onoSDK_96_system_malfunction = 2131953091;
  
  public static final int onoSDK_98_exceeds_cash_limit = 2131953092;
  
  /**
   * The letter codes begin here: A1 to A7 hold 2131953093 to 2131953099. onoSDK_ABORTED and
   * onoSDK_APPROVED sort after A7 because 'B' and 'P' come after '7' in character order.
   */
  public static final int onoSDK_A1_atc_not_incremented = 2131953093;
  
  public static final int onoSDK_A2_atc_limit_exceeded = 2131953094;
  
  public static final int onoSDK_A3_atc_config_error = 2131953095;
  
  public static final int onoSDK_A4_crv_check_error = 2131953096;
  
  public static final int onoSDK_A5_crv_config_error = 2131953097;
  
  public static final int onoSDK_A6_tvr_check_error = 2131953098;
  
  public static final int onoSDK_A7_tvr_config_error = 2131953099;
  
  /**
   * The uppercase status names sit among the letter codes by character order. ABORTED (2131953100)
   * and APPROVED (2131953101) come after A7. DECLINED (2131953106) comes after D1, FAILED
   * (2131953108) after E1 and PROCESSING (2131953125) after P7.
   */
  public static final int onoSDK_ABORTED = 2131953100;
  
  public static final int onoSDK_APPROVED = 2131953101;
  
  public static final int onoSDK_C0_unacceptable_pin = 2131953102;
  
  public static final int onoSDK_C1_pin_change_failed = 2131953103;
  
  public static final int onoSDK_C2_pin_unblock_failed = 2131953104;
  
  public static final int onoSDK_D1_mac_error = 2131953105;
  
  public static final int onoSDK_DECLINED = 2131953106;
  
  public static final int onoSDK_E1_prepay_error = 2131953107;
  
  public static final int onoSDK_FAILED = 2131953108;
  
  /**
   * N0 to N7 take 2131953109 to 2131953116, and P0 to P7 take 2131953117 to 2131953124. Each
   * letter group is consecutive within itself.
   */
  public static final int onoSDK_N0_insert_card = 2131953109;
  
  public static final int onoSDK_N1_tap_card = 2131953110;
  
  public static final int onoSDK_N2_swipe_card = 2131953111;
  
  public static final int onoSDK_N3_insert_or_tap_card = 2131953112;
  
  public static final int onoSDK_N4_insert_or_swipe_card = 2131953113;
  
  public static final int onoSDK_N5_swipe_and_enter_pin = 2131953114;
  
  public static final int onoSDK_N6_insert_or_swipe_and_enter_pin = 2131953115;
  
  public static final int onoSDK_N7_try_another_card = 2131953116;
  
  public static final int onoSDK_P0_amount_below_minimum = 2131953117;
  
  public static final int onoSDK_P1_amount_above_maximum = 2131953118;
  
  public static final int onoSDK_P2_restart_transaction = 2131953119;
  
  public static final int onoSDK_P3_transaction_not_supported = 2131953120;
  
  public static final int onoSDK_P4_stop_try_another_card = 2131953121;
  
  public static final int onoSDK_P5_not_allowed = 2131953122;
  
  public static final int onoSDK_P6_not_authenticated = 2131953123;
  
  public static final int onoSDK_P7_do_not_retry = 2131953124;
  
  public static final int onoSDK_PROCESSING = 2131953125;
  
  public static final int onoSDK_S1_debi_check_failed = 2131953126;
  
  /**
   * U0 to U5 hold 2131953127 to 2131953132, and U9 takes the next value, 2131953133, although the
   * name skips U6 to U8.
   */
  public static final int onoSDK_U0_request_timed_out = 2131953127;
  
  public static final int onoSDK_U1_transaction_in_progress = 2131953128;
  
  public static final int onoSDK_U2_reversal_out_of_order = 2131953129;
  
  public static final int onoSDK_U3_service_unavailable = 2131953130;
  
  public static final int onoSDK_U4_invalid_card_data = 2131953131;
  
  public static final int onoSDK_U5_bank_request_timed_out = 2131953132;
  
  public static final int onoSDK_U9_unexpected_error = 2131953133;
  
  public static final int onoSDK_Z1_terminal_update_required = 2131953134;
  
  /**
   * The lowercase onoSDK_ names start here at 2131953135 and repeat many of the unprefixed names
   * above, such as add_tip or bad_state, under a different value. Changing one of the pair leaves
   * the other as it is.
   */
  public static final int onoSDK_aborting_tip_request = 2131953135;
  
  public static final int onoSDK_add_tip = 2131953136;
  
  public static final int onoSDK_app_name = 2131953137;
  
  public static final int onoSDK_app_selection_timeout = 2131953138;
  
  public static final int onoSDK_application_selection_heading = 2131953139;
  
  public static final int onoSDK_application_selection_on_card_machine = 2131953140;
  
  public static final int onoSDK_application_selection_on_phone = 2131953141;
  
  public static final int onoSDK_approved = 2131953142;
  
  public static final int onoSDK_approved_heading = 2131953143;
  
  public static final int onoSDK_arpc_missing_required = 2131953144;
  
  public static final int onoSDK_authorization_failed = 2131953145;
  
  public static final int onoSDK_authorizing_heading = 2131953146;
  
  public static final int onoSDK_bad_state = 2131953147;
  
  public static final int onoSDK_btn_0 = 2131953148;
  
  public static final int onoSDK_btn_00 = 2131953149;
  
  public static final int onoSDK_btn_1 = 2131953150;
  
  public static final int onoSDK_btn_2 = 2131953151;
  
  public static final int onoSDK_btn_3 = 2131953152;
  
  public static final int onoSDK_btn_4 = 2131953153;
  
  public static final int onoSDK_btn_5 = 2131953154;
  
  public static final int onoSDK_btn_6 = 2131953155;
  
  public static final int onoSDK_btn_7 = 2131953156;
  
  public static final int onoSDK_btn_8 = 2131953157;
  
  public static final int onoSDK_btn_9 = 2131953158;
  
  public static final int onoSDK_btn_confirm = 2131953159;
  
  public static final int onoSDK_btn_esc = 2131953160;
  
  public static final int onoSDK_busy_processing = 2131953161;
  
  public static final int onoSDK_cancel_payments = 2131953162;
  
  public static final int onoSDK_cancelled = 2131953163;
  
  public static final int onoSDK_cancelled_app = 2131953164;
  
  public static final int onoSDK_cancelled_heading = 2131953165;
  
  public static final int onoSDK_cancelled_reader = 2131953166;
  
  public static final int onoSDK_cancelling_heading = 2131953167;
  
  public static final int onoSDK_cancelling_tip_request = 2131953168;
  
  public static final int onoSDK_card_not_read = 2131953169;
  
  public static final int onoSDK_card_not_supported = 2131953170;
  
  public static final int onoSDK_card_presentation_timeout = 2131953171;
  
  public static final int onoSDK_card_removed = 2131953172;
  
  public static final int onoSDK_charge_error = 2131953173;
  
  public static final int onoSDK_chip_not_read = 2131953174;
  
  public static final int onoSDK_clear = 2131953175;
  
  public static final int onoSDK_confirm = 2131953176;
  
  public static final int onoSDK_confirmation_failed = 2131953177;
  
  public static final int onoSDK_connected = 2131953178;
  
  public static final int onoSDK_connection_error = 2131953179;
  
  public static final int onoSDK_declined = 2131953180;
  
  public static final int onoSDK_declined_card_terminal = 2131953181;
  
  public static final int onoSDK_declined_heading = 2131953182;
  
  public static final int onoSDK_disconnected = 2131953183;
  
  public static final int onoSDK_enter_pin = 2131953184;
  
  public static final int onoSDK_enter_pin_heading = 2131953185;
  
  public static final int onoSDK_enter_pin_last_attempt = 2131953186;
  
  public static final int onoSDK_enter_pin_retry = 2131953187;
  
  public static final int onoSDK_error_heading = 2131953188;
  
  public static final int onoSDK_example_template_string = 2131953189;
  
  public static final int onoSDK_failed = 2131953190;
  
  public static final int onoSDK_failed_bluetooth_disabled = 2131953191;
  
  public static final int onoSDK_failed_terminal_incorrect_version = 2131953192;
  
  public static final int onoSDK_failed_terminal_state = 2131953193;
  
  public static final int onoSDK_fetch_files_failed = 2131953194;
  
  public static final int onoSDK_fetching_p2pe_files = 2131953195;
  
  public static final int onoSDK_finalizing_heading = 2131953196;
  
  public static final int onoSDK_headline = 2131953197;
  
  public static final int onoSDK_in_flight = 2131953198;
  
  public static final int onoSDK_in_progress = 2131953199;
  
  public static final int onoSDK_info_missing = 2131953200;
  
  public static final int onoSDK_injecting_keys = 2131953201;
  
  public static final int onoSDK_insert_card = 2131953202;
  
  /**
   * Has no unprefixed counterpart in this table. paymentsSdk_insert_card_here (2131953340) is a
   * separate field with the same suffix.
   */
  public static final int onoSDK_insert_card_here = 2131953203;
  
  public static final int onoSDK_insert_only = 2131953204;
  
  public static final int onoSDK_insert_or_tap_card = 2131953205;
  
  public static final int onoSDK_insert_swipe = 2131953206;
  
  public static final int onoSDK_insert_swipe_card = 2131953207;
  
  public static final int onoSDK_integrated_null_activity = 2131953208;
  
  public static final int onoSDK_invalid_amount = 2131953209;
  
  public static final int onoSDK_invalid_authorization_payload = 2131953210;
  
  public static final int onoSDK_invalid_client_transaction_id = 2131953211;
  
  public static final int onoSDK_invalid_currency = 2131953212;
  
  public static final int onoSDK_invalid_presentation_mode = 2131953213;
  
  public static final int onoSDK_invalid_serial = 2131953214;
  
  public static final int onoSDK_iso_no_code = 2131953215;
  
  public static final int onoSDK_iso_result_mismatch = 2131953216;
  
  public static final int onoSDK_iso_update_required = 2131953217;
  
  public static final int onoSDK_merchant_not_authorized = 2131953218;
  
  /**
   * Differs from onoSDK_ono_network_error (2131953235) and ono_network_error (2131953305); the
   * three fields share a suffix but not a value.
   */
  public static final int onoSDK_network_error = 2131953219;
  
  public static final int onoSDK_new_payment = 2131953220;
  
  public static final int onoSDK_no_authorization_response = 2131953221;
  
  public static final int onoSDK_no_connectivity = 2131953222;
  
  public static final int onoSDK_no_finalization_data = 2131953223;
  
  public static final int onoSDK_no_internet = 2131953224;
  
  public static final int onoSDK_no_server_response = 2131953225;
  
  public static final int onoSDK_no_signature = 2131953226;
  
  public static final int onoSDK_no_switch_transaction_id = 2131953227;
  
  public static final int onoSDK_no_terminal = 2131953228;
  
  public static final int onoSDK_no_transaction_action = 2131953229;
  
  public static final int onoSDK_no_transaction_fail = 2131953230;
  
  public static final int onoSDK_not_found = 2131953231;
  
  public static final int onoSDK_not_whitelisted = 2131953232;
  
  public static final int onoSDK_null_auth_token = 2131953233;
  
  public static final int onoSDK_null_merchant_id = 2131953234;
  
  public static final int onoSDK_ono_network_error = 2131953235;
  
  public static final int onoSDK_ono_network_internal_server_error = 2131953236;
  
  public static final int onoSDK_ono_null_api_interface = 2131953237;
  
  public static final int onoSDK_payment = 2131953238;
  
  public static final int onoSDK_payment_failed = 2131953239;
  
  public static final int onoSDK_payment_state = 2131953240;
  
  public static final int onoSDK_payment_success = 2131953241;
  
  public static final int onoSDK_pin_entry_cancelled = 2131953242;
  
  public static final int onoSDK_pin_timeout = 2131953243;
  
  public static final int onoSDK_please_swipe_card = 2131953244;
  
  public static final int onoSDK_please_wait = 2131953245;
  
  public static final int onoSDK_present_card_heading = 2131953246;
  
  public static final int onoSDK_print_receipt = 2131953247;
  
  public static final int onoSDK_processing = 2131953248;
  
  public static final int onoSDK_processing_heading = 2131953249;
  
  public static final int onoSDK_qpos_trade_result_null = 2131953250;
  
  public static final int onoSDK_qpos_trade_result_null_masked_pan = 2131953251;
  
  public static final int onoSDK_qr_cancelled = 2131953252;
  
  public static final int onoSDK_qr_rejected = 2131953253;
  
  public static final int onoSDK_reading_card_heading = 2131953254;
  
  public static final int onoSDK_rebooting = 2131953255;
  
  public static final int onoSDK_rejection_failed = 2131953256;
  
  public static final int onoSDK_reported_decline = 2131953257;
  
  public static final int onoSDK_reported_error = 2131953258;
  
  public static final int onoSDK_request_keys = 2131953259;
  
  public static final int onoSDK_requesting_tip = 2131953260;
  
  public static final int onoSDK_required = 2131953261;
  
  public static final int onoSDK_retry_prompt_timeout = 2131953262;
  
  public static final int onoSDK_reversed = 2131953263;
  
  public static final int onoSDK_rki_disabled = 2131953264;
  
  public static final int onoSDK_rki_failed = 2131953265;
  
  public static final int onoSDK_rki_initialising = 2131953266;
  
  public static final int onoSDK_rki_injecting_keys = 2131953267;
  
  public static final int onoSDK_rki_injection_failed = 2131953268;
  
  public static final int onoSDK_rki_server_request = 2131953269;
  
  public static final int onoSDK_rki_successful = 2131953270;
  
  public static final int onoSDK_rki_terminal_busy = 2131953271;
  
  public static final int onoSDK_rki_terminal_disconnected = 2131953272;
  
  public static final int onoSDK_see_phone = 2131953273;
  
  public static final int onoSDK_signature = 2131953274;
  
  public static final int onoSDK_signature_required_heading = 2131953275;
  
  public static final int onoSDK_sms_prompt = 2131953276;
  
  public static final int onoSDK_stuck_pending_state = 2131953277;
  
  public static final int onoSDK_successful = 2131953278;
  
  public static final int onoSDK_swipe_card = 2131953279;
  
  public static final int onoSDK_swipe_only = 2131953280;
  
  public static final int onoSDK_tap_insert_swipe = 2131953281;
  
  public static final int onoSDK_terminal_disconnected = 2131953282;
  
  public static final int onoSDK_terminal_error = 2131953283;
  
  public static final int onoSDK_terminal_null = 2131953284;
  
  public static final int onoSDK_terminated = 2131953285;
  
  public static final int onoSDK_transaction_failed = 2131953286;
  
  public static final int onoSDK_transaction_processing_check_card_machine = 2131953287;
  
  public static final int onoSDK_transaction_starting_heading = 2131953288;
  
  public static final int onoSDK_unable_to_reverse_no_ono_transaction = 2131953289;
  
  public static final int onoSDK_unexpected_state = 2131953290;
  
  public static final int onoSDK_unknown_charge_result = 2131953291;
  
  public static final int onoSDK_unknown_error_occurred = 2131953292;
  
  public static final int onoSDK_unknown_timout = 2131953293;
  
  public static final int onoSDK_unsupported_card = 2131953294;
  
  public static final int onoSDK_update_complete = 2131953295;
  
  public static final int onoSDK_update_downloading = 2131953296;
  
  public static final int onoSDK_update_failed = 2131953297;
  
  public static final int onoSDK_update_installing = 2131953298;
  
  public static final int onoSDK_update_message = 2131953299;
  
  public static final int onoSDK_update_processing = 2131953300;
  
  public static final int onoSDK_update_transferring = 2131953301;
  
  public static final int onoSDK_user_quit_authorization_retry_prompt = 2131953302;
  
  public static final int onoSDK_user_quit_finalization_retry_prompt = 2131953303;
  
  /**
   * The last onoSDK_ field, holding 2131953304. The first is onoSDK_00_approved with 2131953004,
   * exactly 300 lower across the 301 fields.
   */
  public static final int onoSDK_verifying_rki = 2131953304;
  
  /**
   * Sorts after the whole onoSDK_ family because 'S' comes before '_' in character order, and its
   * value, 2131953305, continues straight on from onoSDK_verifying_rki (2131953304).
   */
  public static final int ono_network_error = 2131953305;
  
  public static final int ono_network_internal_server_error = 2131953306;
  
  public static final int ono_null_api_interface = 2131953307;
  
  public static final int password_toggle_content_description = 2131953308;
  
  public static final int path_password_eye = 2131953309;
  
  public static final int path_password_eye_mask_strike_through = 2131953310;
  
  public static final int path_password_eye_mask_visible = 2131953311;
  
  public static final int path_password_strike_through = 2131953312;
  
  /**
   * payment (2131953313) sorts before payment_failed, and payment_ before paymentsSdk_, because
   * '_' comes before 's'. The values follow the same order up to payment_success (2131953316).
   */
  public static final int payment = 2131953313;
  
  public static final int payment_failed = 2131953314;
  
  public static final int payment_state = 2131953315;
  
  public static final int payment_success = 2131953316;
  
  /**
   * The paymentsSdk_ family covers 122 fields, from 2131953317 here to 2131953438 at
   * paymentsSdk_your_card_machines_label, each one above the field before it. It mixes inline and
   * blank fields, and the blank ones receive exactly the values their positions would give them.
   */
  public static final int paymentsSdk_add_tip_label = 2131953317;
  
  /**
   * Set to 2131953318 in the static initializer, between paymentsSdk_add_tip_label (2131953317)
   * and paymentsSdk_app_desc_label (2131953319).
   */
  public static final int paymentsSdk_allow_button;
  
  public static final int paymentsSdk_app_desc_label = 2131953319;
  
  /**
   * Gets 2131953320. It sits just before paymentsSdk_bluetooth_not_enabled_error_message
   * (2131953321), which is initialised inline and so, unlike this field, can be a case label.
   */
  public static final int paymentsSdk_bluetooth_enable_prompt;
  
  public static final int paymentsSdk_bluetooth_not_enabled_error_message = 2131953321;
  
  /**
   * paymentsSdk_bluetooth_settings_prompt and paymentsSdk_cancel_button, both blank, get
   * 2131953322 and 2131953323. paymentsSdk_cancelled_print_message, also blank, gets 2131953324,
   * just before paymentsSdk_card_machine_on_button (2131953325).
   */
  public static final int paymentsSdk_bluetooth_settings_prompt;
  
  public static final int paymentsSdk_cancel_button;
  
  public static final int paymentsSdk_cancelled_print_message;
  
  public static final int paymentsSdk_card_machine_on_button = 2131953325;
  
  public static final int paymentsSdk_card_machine_on_label = 2131953326;
  
  /**
   * Set to 2131953327, between paymentsSdk_card_machine_on_label (2131953326) and
   * paymentsSdk_clear_button (2131953328). The lite and pro fields with the same ending, further
   * down, are blank as well and get 2131953344 and 2131953368.
   */
  public static final int paymentsSdk_card_machine_ready_to_pair_button;
  
  public static final int paymentsSdk_clear_button = 2131953328;
  
  public static final int paymentsSdk_connect_bluetooth = 2131953329;
  
  public static final int paymentsSdk_connect_button = 2131953330;
  
  public static final int paymentsSdk_connect_web = 2131953331;
  
  /**
   * Set to 2131953332, between paymentsSdk_connect_web (2131953331) and paymentsSdk_email_label
   * (2131953333). paymentsSdk_allow_button, its opposite in name, is blank too, with 2131953318.
   */
  public static final int paymentsSdk_deny_button;
  
  public static final int paymentsSdk_email_label = 2131953333;
  
  public static final int paymentsSdk_email_mobile_label = 2131953334;
  
  /**
   * The three consecutive blank fields starting here take 2131953335, 2131953336 and 2131953337,
   * right after paymentsSdk_email_mobile_label (2131953334).
   */
  public static final int paymentsSdk_enter_valid_email;
  
  public static final int paymentsSdk_enter_valid_email_number;
  
  public static final int paymentsSdk_fetch_receipt_failed;
  
  public static final int paymentsSdk_go_back_button = 2131953338;
  
  public static final int paymentsSdk_help_article;
  
  public static final int paymentsSdk_insert_card_here = 2131953340;
  
  /**
   * paymentsSdk_invalid_email and paymentsSdk_invalid_mobile_number are blank, with 2131953341 and
   * 2131953342. paymentsSdk_invalid_mobile_or_email, between them in meaning, is a compile-time
   * constant (2131953343).
   */
  public static final int paymentsSdk_invalid_email;
  
  public static final int paymentsSdk_invalid_mobile_number;
  
  public static final int paymentsSdk_invalid_mobile_or_email = 2131953343;
  
  /**
   * The three blank fields starting here get 2131953344, 2131953345 and 2131953346.
   * paymentsSdk_location_permission_prompt, blank as well, gets 2131953348, just after the inline
   * paymentsSdk_location_not_enabled_error_message (2131953347).
   */
  public static final int paymentsSdk_lite_machine_ready_to_pair_button;
  
  public static final int paymentsSdk_lite_pairing_info_description;
  
  public static final int paymentsSdk_location_enable_prompt;
  
  public static final int paymentsSdk_location_not_enabled_error_message = 2131953347;
  
  public static final int paymentsSdk_location_permission_prompt;
  
  public static final int paymentsSdk_login = 2131953349;
  
  public static final int paymentsSdk_login_button = 2131953350;
  
  public static final int paymentsSdk_login_description = 2131953351;
  
  public static final int paymentsSdk_my_card_machine_button = 2131953352;
  
  public static final int paymentsSdk_on_boarding_bottom_text = 2131953353;
  
  public static final int paymentsSdk_on_go_info_description = 2131953354;
  
  public static final int paymentsSdk_on_info_title = 2131953355;
  
  /**
   * Set to 2131953356, between paymentsSdk_on_info_title (2131953355) and
   * paymentsSdk_others_nearby_label (2131953357).
   */
  public static final int paymentsSdk_on_neo_info_description;
  
  public static final int paymentsSdk_others_nearby_label = 2131953357;
  
  /**
   * Gets 2131953358. paymentsSdk_pairing_search_title gets 2131953360, with the inline
   * paymentsSdk_pairing_info_title (2131953359) between the two blank fields.
   */
  public static final int paymentsSdk_pairing_connecting_description;
  
  public static final int paymentsSdk_pairing_info_title = 2131953359;
  
  public static final int paymentsSdk_pairing_search_title;
  
  public static final int paymentsSdk_password_label = 2131953361;
  
  /**
   * Initialised inline, whereas the unprefixed permission_denied_error_message further down is
   * blank, so only this one of the pair can be used where a constant expression is required.
   */
  public static final int paymentsSdk_permission_denied_error_message = 2131953362;
  
  /**
   * paymentsSdk_phone, paymentsSdk_print_button and paymentsSdk_print_label are blank, with
   * 2131953363 to 2131953365. paymentsSdk_tablet, also blank, gets 2131953415.
   */
  public static final int paymentsSdk_phone;
  
  public static final int paymentsSdk_print_button;
  
  public static final int paymentsSdk_print_label;
  
  public static final int paymentsSdk_print_settings = 2131953366;
  
  public static final int paymentsSdk_printing_label = 2131953367;
  
  /**
   * paymentsSdk_pro_machine_ready_to_pair_button and paymentsSdk_pro_pairing_info_description get
   * 2131953368 and 2131953369, between paymentsSdk_printing_label (2131953367) and
   * paymentsSdk_qr_warning_description (2131953370).
   */
  public static final int paymentsSdk_pro_machine_ready_to_pair_button;
  
  public static final int paymentsSdk_pro_pairing_info_description;
  
  public static final int paymentsSdk_qr_warning_description = 2131953370;
  
  public static final int paymentsSdk_receipt_button = 2131953371;
  
  /**
   * paymentsSdk_receipt_email_hint and paymentsSdk_receipt_email_label get 2131953372 and
   * 2131953373. The inline paymentsSdk_receipt_email_or_sms_hint and
   * paymentsSdk_receipt_email_or_sms_label continue with 2131953374 and 2131953375.
   */
  public static final int paymentsSdk_receipt_email_hint;
  
  public static final int paymentsSdk_receipt_email_label;
  
  public static final int paymentsSdk_receipt_email_or_sms_hint = 2131953374;
  
  public static final int paymentsSdk_receipt_email_or_sms_label = 2131953375;
  
  /**
   * Set to 2131953376. paymentsSdk_receipt_print_failed (2131953377) is a different, inline field,
   * and the two values are one apart.
   */
  public static final int paymentsSdk_receipt_failed;
  
  public static final int paymentsSdk_receipt_print_failed = 2131953377;
  
  public static final int paymentsSdk_receipt_printed = 2131953378;
  
  public static final int paymentsSdk_receipt_printing = 2131953379;
  
  public static final int paymentsSdk_receipt_send_failed_label = 2131953380;
  
  public static final int paymentsSdk_receipt_send_failed_message = 2131953381;
  
  /**
   * Set to 2131953382, between paymentsSdk_receipt_send_failed_message (2131953381) and
   * paymentsSdk_receipt_sent_label (2131953383).
   */
  public static final int paymentsSdk_receipt_sent;
  
  public static final int paymentsSdk_receipt_sent_label = 2131953383;
  
  public static final int paymentsSdk_receipt_title = 2131953384;
  
  public static final int paymentsSdk_refund_button = 2131953385;
  
  /**
   * Gets 2131953386. paymentsSdk_help_article, the blank field without the refund_ prefix, gets
   * 2131953339.
   */
  public static final int paymentsSdk_refund_help_article;
  
  public static final int paymentsSdk_refund_payment = 2131953387;
  
  public static final int paymentsSdk_refund_processing_title = 2131953388;
  
  /**
   * paymentsSdk_refund_successful_title and paymentsSdk_refund_unsuccessful_title get 2131953389
   * and 2131953390. The transaction_ titles with the same endings are blank too, with 2131953424
   * and 2131953425.
   */
  public static final int paymentsSdk_refund_successful_title;
  
  public static final int paymentsSdk_refund_unsuccessful_title;
  
  public static final int paymentsSdk_remember_me_label = 2131953391;
  
  public static final int paymentsSdk_remove_card = 2131953392;
  
  public static final int paymentsSdk_remove_card_description = 2131953393;
  
  public static final int paymentsSdk_retry_button = 2131953394;
  
  public static final int paymentsSdk_scan_to_pay = 2131953395;
  
  /**
   * Set to 2131953396, between paymentsSdk_scan_to_pay (2131953395) and
   * paymentsSdk_select_account_type (2131953397).
   */
  public static final int paymentsSdk_searching;
  
  public static final int paymentsSdk_select_account_type = 2131953397;
  
  /**
   * Four blank fields in a row, starting here, take 2131953398 to 2131953401.
   * paymentsSdk_send_button is the last of them and sits just before the inline
   * paymentsSdk_send_receipt_button (2131953402).
   */
  public static final int paymentsSdk_selection_go_info_description;
  
  public static final int paymentsSdk_selection_lite_info_description;
  
  public static final int paymentsSdk_selection_pro_info_description;
  
  public static final int paymentsSdk_send_button;
  
  public static final int paymentsSdk_send_receipt_button = 2131953402;
  
  public static final int paymentsSdk_send_receipt_title = 2131953403;
  
  public static final int paymentsSdk_sending_receipt_label = 2131953404;
  
  public static final int paymentsSdk_serial_number_instruction = 2131953405;
  
  /**
   * Set to 2131953406, between paymentsSdk_serial_number_instruction (2131953405) and
   * paymentsSdk_sign_above (2131953407).
   */
  public static final int paymentsSdk_settings;
  
  public static final int paymentsSdk_sign_above = 2131953407;
  
  public static final int paymentsSdk_sign_above_above = 2131953408;
  
  public static final int paymentsSdk_sign_above_up = 2131953409;
  
  public static final int paymentsSdk_sign_below = 2131953410;
  
  public static final int paymentsSdk_sign_up = 2131953411;
  
  public static final int paymentsSdk_signature_required = 2131953412;
  
  /**
   * paymentsSdk_sms_hint, paymentsSdk_sms_label and paymentsSdk_tablet are blank, with 2131953413
   * to 2131953415, ahead of paymentsSdk_terminal_connected_label (2131953416).
   */
  public static final int paymentsSdk_sms_hint;
  
  public static final int paymentsSdk_sms_label;
  
  public static final int paymentsSdk_tablet;
  
  public static final int paymentsSdk_terminal_connected_label = 2131953416;
  
  public static final int paymentsSdk_terminal_error = 2131953417;
  
  public static final int paymentsSdk_terminal_update_error = 2131953418;
  
  /**
   * Initialised inline, with 2131953419. The unprefixed
   * tracking_failed_login_for_unexpected_activity is blank and gets 2131953527.
   */
  public static final int paymentsSdk_tracking_failed_login_for_unexpected_activity = 2131953419;
  
  public static final int paymentsSdk_transaction_processing_title = 2131953420;
  
  public static final int paymentsSdk_transaction_retry_auth_message = 2131953421;
  
  public static final int paymentsSdk_transaction_retry_auth_title = 2131953422;
  
  /**
   * Three blank fields in a row, starting here, take 2131953423 to 2131953425, after
   * paymentsSdk_transaction_retry_auth_title (2131953422).
   */
  public static final int paymentsSdk_transaction_slow_connection;
  
  public static final int paymentsSdk_transaction_successful_title;
  
  public static final int paymentsSdk_transaction_unsuccessful_title;
  
  public static final int paymentsSdk_transaction_warning_desc = 2131953426;
  
  public static final int paymentsSdk_transaction_warning_title = 2131953427;
  
  /**
   * paymentsSdk_try_again_button (2131953428) and paymentsSdk_turn_on (2131953430) are blank. The
   * inline paymentsSdk_try_another_card_button (2131953429) lies between them.
   */
  public static final int paymentsSdk_try_again_button;
  
  public static final int paymentsSdk_try_another_card_button = 2131953429;
  
  public static final int paymentsSdk_turn_on;
  
  public static final int paymentsSdk_unknown_server_error = 2131953431;
  
  public static final int paymentsSdk_update_error = 2131953432;
  
  public static final int paymentsSdk_updating_terminal_description = 2131953433;
  
  public static final int paymentsSdk_updating_terminal_title = 2131953434;
  
  /**
   * paymentsSdk_view_receipt_button and paymentsSdk_view_receipt_label get 2131953435 and
   * 2131953436, ahead of paymentsSdk_welcome (2131953437).
   */
  public static final int paymentsSdk_view_receipt_button;
  
  public static final int paymentsSdk_view_receipt_label;
  
  public static final int paymentsSdk_welcome = 2131953437;
  
  /**
   * The last paymentsSdk_ field. Its value, 2131953438, is exactly 121 above
   * paymentsSdk_add_tip_label across the 122 fields of the family.
   */
  public static final int paymentsSdk_your_card_machines_label = 2131953438;
  
  /**
   * Set to 2131953439 in the static initializer. pin_entry_cancelled holds 2131953441, so no field
   * here takes 2131953440.
   */
  public static final int permission_denied_error_message;
  
  public static final int pin_entry_cancelled = 2131953441;
  
  public static final int pin_timeout = 2131953442;
  
  public static final int please_swipe_card = 2131953443;
  
  public static final int please_wait = 2131953444;
  
  public static final int present_card_heading = 2131953445;
  
  /**
   * The printErrors_ family covers nine fields, 2131953446 to 2131953454. Every one is blank
   * except printErrors_transaction_not_found, which is initialised inline and so is the only
   * member that compiles as a constant expression.
   */
  public static final int printErrors_print_error_busy;
  
  public static final int printErrors_print_error_faulty;
  
  public static final int printErrors_print_error_no_device;
  
  public static final int printErrors_print_error_no_response;
  
  public static final int printErrors_print_error_out_of_paper;
  
  public static final int printErrors_print_error_overheated;
  
  /**
   * Gets 2131953452. It is declared after the other blank printErrors_ fields because of sort
   * order, yet it is the first of them assigned in the static initializer.
   */
  public static final int printErrors_print_error_title;
  
  public static final int printErrors_print_error_unknown;
  
  /**
   * Not the same field as transactionErrors_transaction_not_found (2131953552),
   * transactionErrors_not_found (2131953541), not_found (2131952497) or onoSDK_not_found
   * (2131953231).
   */
  public static final int printErrors_transaction_not_found = 2131953454;
  
  public static final int print_receipt = 2131953455;
  
  public static final int processing = 2131953456;
  
  public static final int processing_heading = 2131953457;
  
  /**
   * qpos_trade_result_null holds 2131953460 and processing_heading holds 2131953457, so two values
   * between them have no field here.
   */
  public static final int qpos_trade_result_null = 2131953460;
  
  public static final int qpos_trade_result_null_masked_pan = 2131953461;
  
  public static final int qr_cancelled = 2131953462;
  
  public static final int qr_rejected = 2131953463;
  
  public static final int rationale_ask = 2131953465;
  
  public static final int rationale_ask_again = 2131953466;
  
  public static final int reading_card_heading = 2131953467;
  
  public static final int rebooting = 2131953468;
  
  public static final int rejection_failed = 2131953471;
  
  public static final int reported_decline = 2131953472;
  
  public static final int reported_error = 2131953473;
  
  public static final int request_keys = 2131953474;
  
  public static final int requesting_tip = 2131953475;
  
  public static final int required = 2131953476;
  
  public static final int retry_prompt_timeout = 2131953477;
  
  public static final int reversed = 2131953479;
  
  public static final int rki_disabled = 2131953480;
  
  public static final int rki_failed = 2131953481;
  
  public static final int rki_initialising = 2131953482;
  
  public static final int rki_injecting_keys = 2131953483;
  
  public static final int rki_injection_failed = 2131953484;
  
  public static final int rki_server_request = 2131953485;
  
  public static final int rki_successful = 2131953486;
  
  public static final int rki_terminal_busy = 2131953487;
  
  public static final int rki_terminal_disconnected = 2131953488;
  
  /**
   * search_menu_title holds 2131953491 and rki_terminal_disconnected holds 2131953488, so
   * 2131953489 and 2131953490 are unassigned in this table.
   */
  public static final int search_menu_title = 2131953491;
  
  public static final int see_phone = 2131953492;
  
  public static final int signature = 2131953494;
  
  public static final int signature_required_heading = 2131953495;
  
  public static final int sms_prompt = 2131953496;
  
  public static final int status_bar_notification_info_overflow = 2131953505;
  
  public static final int stuck_pending_state = 2131953506;
  
  public static final int successful = 2131953507;
  
  public static final int swipe_card = 2131953509;
  
  public static final int swipe_only = 2131953510;
  
  public static final int tap_insert_swipe = 2131953512;
  
  public static final int terminal_disconnected = 2131953513;
  
  public static final int terminal_error = 2131953514;
  
  public static final int terminal_null = 2131953515;
  
  public static final int terminated = 2131953516;
  
  public static final int title_settings_dialog = 2131953523;
  
  /**
   * Blank, set to 2131953527. That is four above title_settings_dialog (2131953523) and one below
   * the first transactionErrors_ field (2131953528).
   */
  public static final int tracking_failed_login_for_unexpected_activity;
  
  /**
   * The transactionErrors_ family covers 32 fields, from 2131953528 to 2131953559, with no holes.
   * Only four are initialised inline: this one, transactionErrors_failed,
   * transactionErrors_signature_timeout_error_description and
   * transactionErrors_transaction_not_found. The other 28 get their values in the static
   * initializer.
   */
  public static final int transactionErrors_app_selection_timeout_error_description = 2131953528;
  
  /**
   * The _description field sorts before its _title twin, so the description takes the lower value:
   * 2131953529 here against 2131953530 for transactionErrors_bluetooth_error_title. The busy,
   * cancelled, disconnected, timeout, update and whitelist pairs follow the same pattern.
   */
  public static final int transactionErrors_bluetooth_error_description;
  
  public static final int transactionErrors_bluetooth_error_title;
  
  public static final int transactionErrors_busy_error_description;
  
  public static final int transactionErrors_busy_error_title;
  
  public static final int transactionErrors_cancelled_error_description;
  
  public static final int transactionErrors_cancelled_error_title;
  
  public static final int transactionErrors_connection_error_description;
  
  public static final int transactionErrors_declined_error_description;
  
  public static final int transactionErrors_disconnected_error_description;
  
  public static final int transactionErrors_disconnected_error_title;
  
  /**
   * Inline at 2131953539, between transactionErrors_disconnected_error_title (2131953538) and
   * transactionErrors_internal_server_error_description (2131953540), both of which are blank.
   */
  public static final int transactionErrors_failed = 2131953539;
  
  public static final int transactionErrors_internal_server_error_description;
  
  /**
   * Blank, with 2131953541. transactionErrors_transaction_not_found is initialised inline with
   * 2131953552, so a switch can use only the second of the two as a case label.
   */
  public static final int transactionErrors_not_found;
  
  public static final int transactionErrors_refund_connection_error_description;
  
  public static final int transactionErrors_refund_error_description;
  
  public static final int transactionErrors_refund_error_title;
  
  /**
   * Inline at 2131953545, between transactionErrors_refund_error_title (2131953544) and
   * transactionErrors_timeout_error_description (2131953546).
   */
  public static final int transactionErrors_signature_timeout_error_description = 2131953545;
  
  public static final int transactionErrors_timeout_error_description;
  
  public static final int transactionErrors_timeout_error_title;
  
  public static final int transactionErrors_transaction_card_error_description;
  
  public static final int transactionErrors_transaction_declined_title;
  
  public static final int transactionErrors_transaction_error_description;
  
  public static final int transactionErrors_transaction_error_title;
  
  public static final int transactionErrors_transaction_not_found = 2131953552;
  
  public static final int transactionErrors_transaction_qr_error_description;
  
  /**
   * Set to 2131953554. It is the only transactionErrors_ field whose name ends neither in _title
   * nor in _description, apart from failed and the two not_found names.
   */
  public static final int transactionErrors_transaction_switch_reject_update_required;
  
  public static final int transactionErrors_unauthorised_error_description;
  
  public static final int transactionErrors_update_error_description;
  
  public static final int transactionErrors_update_error_title;
  
  public static final int transactionErrors_whitelist_error_description;
  
  /**
   * Ends the family at 2131953559. transaction_processing_check_card_machine continues with
   * 2131953560 because 'E' comes before '_' in character order.
   */
  public static final int transactionErrors_whitelist_error_title;
  
  public static final int transaction_processing_check_card_machine = 2131953560;
  
  public static final int transaction_starting_heading = 2131953561;
  
  public static final int unable_to_reverse_no_ono_transaction = 2131953562;
  
  public static final int unexpected_state = 2131953564;
  
  public static final int unknown_charge_result = 2131953565;
  
  public static final int unknown_error_occurred = 2131953566;
  
  public static final int unsupported_card = 2131953567;
  
  public static final int update_complete = 2131953568;
  
  public static final int update_downloading = 2131953569;
  
  public static final int update_failed = 2131953570;
  
  public static final int update_installing = 2131953571;
  
  public static final int update_processing = 2131953572;
  
  /**
   * update_transferring holds 2131953574 and update_processing holds 2131953572, so 2131953573 has
   * no field here. user_quit_authorization_retry_prompt follows at 2131953577.
   */
  public static final int update_transferring = 2131953574;
  
  public static final int user_quit_authorization_retry_prompt = 2131953577;
  
  public static final int user_quit_finalization_retry_prompt = 2131953578;
  
  /**
   * The last field in the table, with the highest value in the class, 2131953579.
   */
  public static final int verifying_rki = 2131953579;
  
  static {
    // This block runs once, when the class is initialised. Each statement stores a literal, so
    // their order, which does not follow declaration order, changes nothing. Java requires every
    // blank final to be assigned exactly once here, so leaving out a line or repeating one will
    // not compile. Values set here are read by callers at run time, whereas inline constants are
    // compiled into the calling classes.
    paymentsSdk_send_button = 2131953401;
    paymentsSdk_cancel_button = 2131953323;
    paymentsSdk_transaction_unsuccessful_title = 2131953425;
    paymentsSdk_refund_unsuccessful_title = 2131953390;
    paymentsSdk_help_article = 2131953339;
    paymentsSdk_refund_help_article = 2131953386;
    paymentsSdk_try_again_button = 2131953428;
    paymentsSdk_transaction_successful_title = 2131953424;
    paymentsSdk_refund_successful_title = 2131953389;
    paymentsSdk_transaction_slow_connection = 2131953423;
    paymentsSdk_turn_on = 2131953430;
    paymentsSdk_print_button = 2131953364;
    paymentsSdk_view_receipt_button = 2131953435;
    paymentsSdk_searching = 2131953396;
    paymentsSdk_enter_valid_email = 2131953335;
    paymentsSdk_enter_valid_email_number = 2131953336;
    paymentsSdk_invalid_email = 2131953341;
    paymentsSdk_invalid_mobile_number = 2131953342;
    paymentsSdk_fetch_receipt_failed = 2131953337;
    paymentsSdk_receipt_sent = 2131953382;
    paymentsSdk_receipt_failed = 2131953376;
    paymentsSdk_view_receipt_label = 2131953436;
    paymentsSdk_print_label = 2131953365;
    paymentsSdk_receipt_email_label = 2131953373;
    paymentsSdk_receipt_email_hint = 2131953372;
    paymentsSdk_sms_label = 2131953414;
    paymentsSdk_sms_hint = 2131953413;
    // These three assignments and the next three put the info-description values in place:
    // 2131953356, 2131953345 and 2131953369, then 2131953398 to 2131953400. Their order here has
    // nothing to do with their positions in the sequence.
    paymentsSdk_on_neo_info_description = 2131953356;
    paymentsSdk_lite_pairing_info_description = 2131953345;
    paymentsSdk_pro_pairing_info_description = 2131953369;
    paymentsSdk_selection_go_info_description = 2131953398;
    paymentsSdk_selection_lite_info_description = 2131953399;
    paymentsSdk_selection_pro_info_description = 2131953400;
    paymentsSdk_pairing_search_title = 2131953360;
    paymentsSdk_pairing_connecting_description = 2131953358;
    paymentsSdk_deny_button = 2131953332;
    paymentsSdk_tablet = 2131953415;
    // paymentsSdk_allow_button gets 2131953318, the lowest value of any blank paymentsSdk_ field,
    // even though it is assigned near the end of the paymentsSdk_ statements.
    paymentsSdk_allow_button = 2131953318;
    paymentsSdk_bluetooth_settings_prompt = 2131953322;
    paymentsSdk_bluetooth_enable_prompt = 2131953320;
    paymentsSdk_location_permission_prompt = 2131953348;
    paymentsSdk_location_enable_prompt = 2131953346;
    paymentsSdk_phone = 2131953363;
    paymentsSdk_card_machine_ready_to_pair_button = 2131953327;
    paymentsSdk_lite_machine_ready_to_pair_button = 2131953344;
    paymentsSdk_pro_machine_ready_to_pair_button = 2131953368;
    // Four unprefixed blank fields are assigned among the paymentsSdk_ statements. Their values,
    // 2131953439, 2131951666, 2131952376 and 2131951690, lie far from the paymentsSdk_ range.
    permission_denied_error_message = 2131953439;
    bluetooth_not_enabled_error_message = 2131951666;
    location_not_enabled_error_message = 2131952376;
    cancelled_error_message = 2131951690;
    paymentsSdk_settings = 2131953406;
    paymentsSdk_cancelled_print_message = 2131953324;
    // The title is assigned first (2131953452), though printErrors_print_error_busy (2131953446)
    // is the first printErrors_ field declared. Reordering these statements would not change any
    // value.
    printErrors_print_error_title = 2131953452;
    printErrors_print_error_no_response = 2131953449;
    printErrors_print_error_busy = 2131953446;
    printErrors_print_error_faulty = 2131953447;
    printErrors_print_error_out_of_paper = 2131953450;
    printErrors_print_error_overheated = 2131953451;
    printErrors_print_error_no_device = 2131953448;
    printErrors_print_error_unknown = 2131953453;
    // Assigns the three blank common_ fields: 2131951761, 2131951740 and 2131951743.
    common_login_again_button = 2131951761;
    common_close_button = 2131951740;
    common_dismiss_button = 2131951743;
    // Set apart from the paymentsSdk_ field with the same suffix, which already holds 2131953419
    // inline.
    tracking_failed_login_for_unexpected_activity = 2131953527;
    // The transactionErrors_ assignments list each title before its description. The description
    // still gets the lower value: 2131953532 for the busy title against 2131953531 for the busy
    // description.
    transactionErrors_busy_error_title = 2131953532;
    transactionErrors_busy_error_description = 2131953531;
    transactionErrors_bluetooth_error_title = 2131953530;
    transactionErrors_bluetooth_error_description = 2131953529;
    transactionErrors_whitelist_error_title = 2131953559;
    transactionErrors_whitelist_error_description = 2131953558;
    transactionErrors_not_found = 2131953541;
    transactionErrors_timeout_error_title = 2131953547;
    transactionErrors_timeout_error_description = 2131953546;
    transactionErrors_update_error_title = 2131953557;
    transactionErrors_update_error_description = 2131953556;
    transactionErrors_connection_error_description = 2131953535;
    transactionErrors_internal_server_error_description = 2131953540;
    transactionErrors_refund_connection_error_description = 2131953542;
    transactionErrors_disconnected_error_title = 2131953538;
    transactionErrors_disconnected_error_description = 2131953537;
    transactionErrors_transaction_error_title = 2131953551;
    transactionErrors_transaction_error_description = 2131953550;
    transactionErrors_transaction_card_error_description = 2131953548;
    transactionErrors_transaction_qr_error_description = 2131953553;
    // Assigns 2131953554, which puts this field between the inline
    // transactionErrors_transaction_not_found (2131953552) and the following blank fields.
    transactionErrors_transaction_switch_reject_update_required = 2131953554;
    transactionErrors_refund_error_title = 2131953544;
    transactionErrors_refund_error_description = 2131953543;
    transactionErrors_cancelled_error_title = 2131953534;
    transactionErrors_cancelled_error_description = 2131953533;
    transactionErrors_declined_error_description = 2131953536;
    transactionErrors_transaction_declined_title = 2131953549;
    // The last assignment, 2131953555. After it, every one of the 92 blank final fields holds its
    // value.
    transactionErrors_unauthorised_error_description = 2131953555;
  }
}
