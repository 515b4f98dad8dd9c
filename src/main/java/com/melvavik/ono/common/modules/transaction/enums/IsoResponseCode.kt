/*
 * Models the response codes a transaction can come back with. Each enum entry pairs a
 * two-character code with an English fallback message and, for codes that ask for another card
 * entry, a CardPromptMode to prompt with. Callers turn a raw code string into an entry with
 * maybeIsoResponseCodeFromCode, then ask shouldFallback or isOnoSwitchFallbackCode whether to
 * retry with a different entry mode. Separately, the companion holds a string-keyed map from a far
 * wider set of codes to Translatable messages, so a code with no enum entry can still be shown to
 * the user.
 */
package com.melvavik.ono.common.modules.transaction.enums

import com.melvavik.ono.common.models.Translatable

/**
 * Both constructor defaults are null, yet every entry passes all three arguments explicitly.
 * fallbackCardPromptMode is null for codes that carry no card prompt, so anything reading it must
 * handle null.
 */
enum class IsoResponseCode(
  val code: String,
  val fallbackMessage: String? = null,
  val fallbackCardPromptMode: CardPromptMode? = null) {
  /**
   * The only approved code; isNotApprovedAuthorization is true for every other entry.
   */
  _00_SUCCESSFUL_AUTHORIZATION(
      code = "00",
      fallbackMessage = "Transaction authorization was approved",
      fallbackCardPromptMode = null
  ),

  /**
   * Has no prompt mode even though shouldFallback can return true for it. When a caller falls back
   * on 05, the entry mode to prompt with has to come from somewhere other than this entry.
   */
  _05_DO_NOT_HONOR(
      code = "05",
      fallbackMessage = "Risk decline, fallback to Insert/Swipe",
      fallbackCardPromptMode = null
  ),

  /**
   * shouldFallback is true for this code whatever its argument, but the code does not start with
   * N, so isOnoSwitchFallbackCode is false for it.
   */
  _55_PIN_FAILED(
      code = "55",
      fallbackMessage = "Incorrect PIN, fallback to Insert/Swipe",
      fallbackCardPromptMode = CardPromptMode.INCORRECT_PIN_INSERT_ONLY
  ),

  /**
   * Like 55, shouldFallback always returns true here while isOnoSwitchFallbackCode returns false;
   * unlike 55, its prompt mode allows either insert or swipe.
   */
  _65_ACCOUNT_LIMIT_EXCEEDED(
      code = "65",
      fallbackMessage = "Activity count limit exceeded, fallback to Insert/Swipe",
      fallbackCardPromptMode = CardPromptMode.INSERT_OR_SWIPE
  ),

  /**
   * N0 through N7 below are exactly the entries collected into fallbackNcodes. Each has a prompt
   * mode naming the card entry the transaction should continue with, and shouldFallback returns
   * true for all of them.
   */
  N0_INSERT_CHIP_CARD(
      code = "N0",
      fallbackMessage = "Please insert chip card to continue transaction",
      fallbackCardPromptMode = CardPromptMode.INSERT_ONLY
  ),

  N2_SWIPE_CARD(
      code = "N2",
      fallbackMessage = "Please swipe card to continue transaction",
      fallbackCardPromptMode = CardPromptMode.SWIPE_ONLY
  ),

  N5_SWIPE_CARD_AND_ENTER_PIN(
      code = "N5",
      fallbackMessage = "Please swipe card and enter PIN to continue transaction",
      fallbackCardPromptMode = CardPromptMode.SWIPE_ONLY_WITH_FORCED_PIN
  ),

  N6_INSERT_OR_SWIPE_AND_ENTER_PIN(
      code = "N6",
      fallbackMessage = "Please insert or swipe and enter PIN to continue transaction",
      fallbackCardPromptMode = CardPromptMode.INSERT_OR_SWIPE_WITH_FORCED_PIN
  ),

  /**
   * Unlike the other N codes, its prompt mode asks for a different card rather than a different
   * entry method on the same card.
   */
  N7_TRY_ANOTHER_CARD(
      code = "N7",
      fallbackMessage = "Please try a different card to continue transaction",
      fallbackCardPromptMode = CardPromptMode.TAP_INSERT_DIFFERENT_CARD
  ),

  /**
   * P0, P1, P2 and Z1 all have null prompt modes and fall into the else branch of shouldFallback.
   * They end the attempt with a message instead of prompting for another card entry.
   */
  P0_AMOUNT_BELOW_MINIMUM(
      code = "P0",
      fallbackMessage = "Transaction amount is too low",
      fallbackCardPromptMode = null
  ),

  P1_AMOUNT_ABOVE_MAXIMUM(
      code = "P1",
      fallbackMessage = "Transaction amount is too high",
      fallbackCardPromptMode = null
  ),

  P2_RESTART_TRANSACTION(
    code = "P2",
    fallbackMessage = "Please try again",
    fallbackCardPromptMode = null
  ),

  Z1_UPDATE_REQUIRED(
    code = "Z1",
    fallbackMessage = "An update is required, please update your card machine",
    fallbackCardPromptMode = null
  ),

  /**
   * The semicolon closes the entry list and is required because the enum declares properties and
   * functions after its entries.
   */
  ;

  /**
   * Checks membership in the entries whose code starts with N, which are N0, N2, N5, N6 and N7. It
   * reads the companion's list, which Kotlin initialises only after every entry exists, so
   * values() there sees all entries.
   */
  val isOnoSwitchFallbackCode: Boolean get() = this in fallbackNcodes

  /**
   * True for every entry except 00, including codes that are not issuer declines, such as P2 or
   * Z1.
   */
  val isNotApprovedAuthorization: Boolean get() = this != _00_SUCCESSFUL_AUTHORIZATION

  /** Whether the transaction should be retried with another card entry mode; `05` only falls back when requested. */
  fun shouldFallback(mustFallbackOn05: Boolean) = when (this) {
    // These seven entries always fall back, a wider set than isOnoSwitchFallbackCode because it
    // adds 55 and 65. For example, _55_PIN_FAILED.shouldFallback(false) is still true.
    _55_PIN_FAILED,
    N0_INSERT_CHIP_CARD,
    N2_SWIPE_CARD,
    N5_SWIPE_CARD_AND_ENTER_PIN,
    N6_INSERT_OR_SWIPE_AND_ENTER_PIN,
    N7_TRY_ANOTHER_CARD,
    _65_ACCOUNT_LIMIT_EXCEEDED,
      -> true

    // 05 follows the caller's flag: shouldFallback(true) is true and shouldFallback(false) is
    // false. The else branch below covers 00, P0, P1, P2 and Z1, which never fall back.
    _05_DO_NOT_HONOR -> mustFallbackOn05

    else -> false
  }

  override fun toString(): String {
    // Drops only a leading underscore and appends the message in parentheses. _55_PIN_FAILED
    // prints as 55_PIN_FAILED(Incorrect PIN, fallback to Insert/Swipe), while N0_INSERT_CHIP_CARD
    // keeps its name unchanged. A null message would print as (null) through the string template,
    // though no entry has one.
    return name.removePrefix("_") + "($fallbackMessage)"
  }

  /**
   * The map further down is keyed by raw code strings and is independent of the entries. It covers
   * codes such as 51 or U0 that have no entry, and its English text can differ from
   * fallbackMessage: for 05 it reads Do not honor rather than the entry's risk-decline message.
   */
  companion object {
    /**
     * Exact, case-sensitive match on code that returns null when nothing matches. "n0" gives null,
     * and so does "51", which appears in responseCodeTranslatableMap but has no enum entry. Codes
     * are unique across entries, so firstOrNull never has to choose between two matches.
     */
    fun maybeIsoResponseCodeFromCode(code: String) = values().firstOrNull { it.code == code }

    /**
     * toSet() followed by filter yields a List, not a Set, so the membership check in
     * isOnoSwitchFallbackCode scans its five elements in order. Ignoring case changes nothing for
     * the current entries, since every N code here is already upper case.
     */
    private val fallbackNcodes = IsoResponseCode.values().toSet().filter { it.code.startsWith("N", ignoreCase = true) }

    /**
     * Map from response code to its translatable message, with the English text as fallback.
     */
    val responseCodeTranslatableMap: Map<String, Translatable> = mapOf(
        "N0" to Translatable("onoSDK_N0_insert_card", "Insert card"),
        "N1" to Translatable("onoSDK_N1_tap_card", "Tap card"),
        "N2" to Translatable("onoSDK_N2_swipe_card", "Swipe card"),
        "N3" to Translatable("onoSDK_N3_insert_or_tap_card", "Insert or Tap card"),
        "N4" to Translatable("onoSDK_N4_insert_or_swipe_card", "Insert or Swipe card"),
        "N5" to Translatable("onoSDK_N5_swipe_and_enter_pin", "Swipe card and Enter Pin"),
        "N6" to Translatable("onoSDK_N6_insert_or_swipe_and_enter_pin", "Insert card or Swipe and Enter Pin"),
        "N7" to Translatable("onoSDK_N7_try_another_card", "Try Another card"),

        "P0" to Translatable("onoSDK_P0_amount_below_minimum", "Amount Below Minimum"),
        "P1" to Translatable("onoSDK_P1_amount_above_maximum", "Amount Above Maximum"),
        "P2" to Translatable("onoSDK_P2_restart_transaction", "Restart Transaction"),
        "P3" to Translatable("onoSDK_P3_transaction_not_supported", "Transaction Not Supported"),
        "P4" to Translatable("onoSDK_P4_stop_try_another_card", "Card machine not allocated to this business. Please contact support at support@company.example"),
        "P5" to Translatable("onoSDK_P5_not_allowed", "Not Allowed"),
        "P6" to Translatable("onoSDK_P6_not_authenticated", "Not Authenticated"),
        "P7" to Translatable("onoSDK_P7_do_not_retry", "Do Not Retry"),

        "U0" to Translatable("onoSDK_U0_request_timed_out", "Request Timed Out"),
        "U1" to Translatable("onoSDK_U1_transaction_in_progress", "Transaction In Progress"),
        "U2" to Translatable("onoSDK_U2_reversal_out_of_order", "Reversal Out of Order"),
        "U3" to Translatable("onoSDK_U3_service_unavailable", "Service Unavailable"),
        "U4" to Translatable("onoSDK_U4_invalid_card_data", "Invalid Card Data"),
        "U5" to Translatable("onoSDK_U5_bank_request_timed_out", "Bank request timed out"),
        "U9" to Translatable("onoSDK_U9_unexpected_error", "Unexpected Error"),

        "S1" to Translatable("onoSDK_S1_debi_check_failed", "DebiCheck Failed"),

        "Z1" to Translatable("onoSDK_Z1_terminal_update_required", "Terminal Update Required"),

        "00" to Translatable("onoSDK_00_approved", "Approved or completed successfully"),
        "01" to Translatable("onoSDK_01_refer_to_card_issuer", "Refer to card issuer"),
        "02" to Translatable("onoSDK_02_refer_to_card_issuer_special_condition", "Refer to card issuer, special condition"),
        "03" to Translatable("onoSDK_03_invalid_merchant", "Invalid merchant"),
        "04" to Translatable("onoSDK_04_pick_up_card", "Pick-up card"),
        "05" to Translatable("onoSDK_05_do_not_honor", "Do not honor"),
        "06" to Translatable("onoSDK_06_error", "Error"),
        "07" to Translatable("onoSDK_07_pick_up_card_special_condition", "Pick-up card, special condition"),
        "08" to Translatable("onoSDK_08_honor_with_identification", "Honor with identification"),
        "09" to Translatable("onoSDK_09_request_in_progress", "Request in progress"),
        "10" to Translatable("onoSDK_10_approved_partial", "Approved, partial"),
        "11" to Translatable("onoSDK_11_approved_vip", "Approved, VIP"),
        "12" to Translatable("onoSDK_12_invalid_transaction", "Invalid transaction"),
        "13" to Translatable("onoSDK_13_invalid_amount", "Invalid amount"),
        "14" to Translatable("onoSDK_14_invalid_card_number", "Invalid card number"),
        "15" to Translatable("onoSDK_15_no_such_issuer", "No such issuer"),
        "16" to Translatable("onoSDK_16_approved_update_track3", "Approved, update track 3"),
        "17" to Translatable("onoSDK_17_customer_cancellation", "Customer cancellation"),
        "18" to Translatable("onoSDK_18_customer_dispute", "Customer dispute"),
        "19" to Translatable("onoSDK_19_re_enter_transaction", "Re-enter transaction"),
        "20" to Translatable("onoSDK_20_invalid_response", "Invalid response"),
        "21" to Translatable("onoSDK_21_no_action_taken", "No action taken"),
        "22" to Translatable("onoSDK_22_suspected_malfunction", "Suspected malfunction"),
        "23" to Translatable("onoSDK_23_unacceptable_transaction_fee", "Unacceptable transaction fee"),
        "24" to Translatable("onoSDK_24_file_update_not_supported", "File update not supported"),
        "25" to Translatable("onoSDK_25_unable_to_locate_record", "Unable to locate record"),
        "26" to Translatable("onoSDK_26_duplicate_record", "Duplicate record"),
        "27" to Translatable("onoSDK_27_file_update_field_edit_error", "File update field edit error"),
        "28" to Translatable("onoSDK_28_file_update_file_locked", "File update file locked"),
        "29" to Translatable("onoSDK_29_file_update_failed", "File update failed"),
        "30" to Translatable("onoSDK_30_format_error", "Format error"),
        "31" to Translatable("onoSDK_31_bank_not_supported", "Bank not supported"),
        "32" to Translatable("onoSDK_32_completed_partially", "Completed partially"),
        "33" to Translatable("onoSDK_33_expired_card_pick_up", "Expired card, pick-up"),
        "34" to Translatable("onoSDK_34_suspected_fraud_pick_up", "Suspected fraud, pick-up"),
        "35" to Translatable("onoSDK_35_contact_acquirer_pick_up", "Contact acquirer, pick-up"),
        "36" to Translatable("onoSDK_36_restricted_card_pick_up", "Restricted card, pick-up"),
        "37" to Translatable("onoSDK_37_call_acquirer_security_pick_up", "Call acquirer security, pick-up"),
        "38" to Translatable("onoSDK_38_pin_tries_exceeded_pick_up", "PIN tries exceeded, pick-up"),
        "39" to Translatable("onoSDK_39_no_credit_account", "No credit account"),
        "40" to Translatable("onoSDK_40_function_not_supported", "Function not supported"),
        "41" to Translatable("onoSDK_41_lost_card_pick_up", "Lost card, pick-up"),
        "42" to Translatable("onoSDK_42_no_universal_account", "No universal account"),
        "43" to Translatable("onoSDK_43_stolen_card_pick_up", "Stolen card, pick-up"),
        "44" to Translatable("onoSDK_44_no_investment_account", "No investment account"),
        "45" to Translatable("onoSDK_45_account_closed", "Account closed"),
        "46" to Translatable("onoSDK_46_identification_required", "Identification required"),
        "47" to Translatable("onoSDK_47_identification_cross_check_required", "Identification cross-check required"),
        "51" to Translatable("onoSDK_51_not_sufficient_funds", "Not sufficient funds"),
        "52" to Translatable("onoSDK_52_no_check_account", "No check account"),
        "53" to Translatable("onoSDK_53_no_savings_account", "No savings account"),
        "54" to Translatable("onoSDK_54_expired_card", "Expired card"),
        "55" to Translatable("onoSDK_55_incorrect_pin", "Incorrect PIN"),
        "56" to Translatable("onoSDK_56_no_card_record", "No card record"),
        "57" to Translatable("onoSDK_57_transaction_not_permitted_to_cardholder", "Transaction not permitted to cardholder"),
        "58" to Translatable("onoSDK_58_transaction_not_permitted_on_terminal", "Transaction not permitted on terminal"),
        "59" to Translatable("onoSDK_59_suspected_fraud", "Suspected fraud"),
        "60" to Translatable("onoSDK_60_contact_acquirer", "Contact acquirer"),
        "61" to Translatable("onoSDK_61_exceeds_withdrawal_limit", "Exceeds withdrawal limit"),
        "62" to Translatable("onoSDK_62_restricted_card", "Restricted card"),
        "63" to Translatable("onoSDK_63_security_violation", "Security violation"),
        "64" to Translatable("onoSDK_64_original_amount_incorrect", "Original amount incorrect"),
        "65" to Translatable("onoSDK_65_exceeds_withdrawal_frequency", "Exceeds withdrawal frequency"),
        "66" to Translatable("onoSDK_66_call_acquirer_security", "Call acquirer security"),
        "67" to Translatable("onoSDK_67_hard_capture", "Hard capture"),
        "68" to Translatable("onoSDK_68_response_received_too_late", "Response received too late"),
        "69" to Translatable("onoSDK_69_advice_received_too_late", "Advice received too late"),
        "75" to Translatable("onoSDK_75_pin_tries_exceeded", "PIN tries exceeded"),
        "77" to Translatable("onoSDK_77_intervene_bank_approval_required", "Intervene, bank approval required"),
        "78" to Translatable("onoSDK_78_intervene_bank_approval_required_for_partial_amount", "Intervene, bank approval required for partial amount"),
        "79" to Translatable("onoSDK_79_declined", "Declined 79"),
        "80" to Translatable("onoSDK_80_declined", "Declined 80"),
        "81" to Translatable("onoSDK_81_declined", "Declined 81"),
        "82" to Translatable("onoSDK_82_declined", "Declined 82"),
        "83" to Translatable("onoSDK_83_declined", "Declined 83"),
        "84" to Translatable("onoSDK_84_declined", "Declined 84"),
        "85" to Translatable("onoSDK_85_declined", "Declined 85"),
        "86" to Translatable("onoSDK_86_declined", "Declined 86"),
        "87" to Translatable("onoSDK_87_declined", "Declined 87 (Invalid application)"),
        "88" to Translatable("onoSDK_88_declined", "Declined 88"),
        "89" to Translatable("onoSDK_89_declined", "Declined 89"),
        "90" to Translatable("onoSDK_90_cut_off_in_progress", "Cut-off in progress"),
        "91" to Translatable("onoSDK_91_issuer_or_switch_inoperative", "Issuer or switch inoperative"),
        "92" to Translatable("onoSDK_92_routing_error", "Routing error"),
        "93" to Translatable("onoSDK_93_violation_of_law", "Violation of law"),
        "94" to Translatable("onoSDK_94_duplicate_transaction", "Duplicate transaction"),
        "95" to Translatable("onoSDK_95_reconcile_error", "Reconcile error"),
        "96" to Translatable("onoSDK_96_system_malfunction", "System malfunction"),
        "98" to Translatable("onoSDK_98_exceeds_cash_limit", "Exceeds cash limit"),

        "A1" to Translatable("onoSDK_A1_atc_not_incremented", "ATC not incremented"),
        "A2" to Translatable("onoSDK_A2_atc_limit_exceeded", "ATC limit exceeded"),
        "A3" to Translatable("onoSDK_A3_atc_config_error", "ATC configuration error"),
        "A4" to Translatable("onoSDK_A4_crv_check_error", "CVR check failure"),
        "A5" to Translatable("onoSDK_A5_crv_config_error", "CVR configuration error"),
        "A6" to Translatable("onoSDK_A6_tvr_check_error", "TVR check failure"),
        "A7" to Translatable("onoSDK_A7_tvr_config_error", "TVR configuration error"),

        "C0" to Translatable("onoSDK_C0_unacceptable_pin", "Unacceptable PIN"),
        "C1" to Translatable("onoSDK_C1_pin_change_failed", "PIN Change failed"),
        "C2" to Translatable("onoSDK_C2_pin_unblock_failed", "PIN Unblock failed"),

        "D1" to Translatable("onoSDK_D1_mac_error", "MAC Error"),

        "E1" to Translatable("onoSDK_E1_prepay_error", "Prepay error")
    )
  }
}
