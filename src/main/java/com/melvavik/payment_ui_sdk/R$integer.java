/*
 * Declares integer identifiers for integer resources, one constant per name, all with the high
 * half 0x7f0b and ascending in declaration order. Each value is a lookup key, not the integer
 * itself.
 */
package com.melvavik.payment_ui_sdk;

/**
 * To get the actual number, pass a constant to Resources.getInteger. Reading
 * troubleshoot_card_count_portrait directly gives 0x7f0b0037, not a card count.
 */
public final class R$integer {
  public static final int abc_config_activityDefaultDur = 0x7f0b0000;

  public static final int abc_config_activityShortDur = 0x7f0b0001;

  public static final int app_bar_elevation_anim_duration = 0x7f0b0002;

  public static final int app_count = 0x7f0b0003;

  public static final int bottom_sheet_slide_duration = 0x7f0b0004;

  public static final int cancel_button_image_alpha = 0x7f0b0005;

  public static final int config_navAnimTime = 0x7f0b0006;

  public static final int config_tooltipAnimTime = 0x7f0b0007;

  /**
   * This jumps from 0x7f0b0007 to 0x7f0b000a, so two values between them are unnamed here.
   */
  public static final int design_snackbar_text_max_lines = 0x7f0b000a;

  public static final int design_tab_indicator_anim_duration_ms = 0x7f0b000b;

  public static final int google_play_services_version = 0x7f0b000c;

  public static final int hide_password_duration = 0x7f0b000d;

  /**
   * This entry is 0x7f0b0025, following 0x7f0b000d. The 23 values between them have no constant in
   * this class.
   */
  public static final int mtrl_badge_max_character_count = 0x7f0b0025;

  public static final int mtrl_btn_anim_delay_ms = 0x7f0b0026;

  public static final int mtrl_btn_anim_duration_ms = 0x7f0b0027;

  public static final int mtrl_calendar_header_orientation = 0x7f0b0028;

  public static final int mtrl_calendar_selection_text_lines = 0x7f0b0029;

  public static final int mtrl_calendar_year_selector_span = 0x7f0b002a;

  public static final int mtrl_card_anim_delay_ms = 0x7f0b002b;

  public static final int mtrl_card_anim_duration_ms = 0x7f0b002c;

  public static final int mtrl_chip_anim_duration = 0x7f0b002d;

  public static final int mtrl_tab_indicator_anim_duration_ms = 0x7f0b002e;

  /**
   * Five values, 0x7f0b002f to 0x7f0b0033, lie between the previous entry and this one.
   */
  public static final int show_password_duration = 0x7f0b0034;

  public static final int status_bar_notification_info_maxnum = 0x7f0b0035;

  public static final int troubleshoot_card_count_landscape = 0x7f0b0036;

  public static final int troubleshoot_card_count_portrait = 0x7f0b0037;
}
