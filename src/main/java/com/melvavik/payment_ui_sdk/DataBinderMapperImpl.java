/*
 * Turns an inflated layout root view into its typed binding object. A layout resource id is first
 * translated through a static table into a small local number from 1 to 36. A switch on that
 * number then compares the root view's tag with the tag strings it accepts and constructs the
 * matching binding class. Layouts that exist in both a default and an sw600dp folder accept two
 * tags, and the tag alone decides which of the two binding classes is built. Ids outside the table
 * yield null, and the multi-view, reverse-tag and id-to-name lookups return only null or zero.
 */
package com.melvavik.payment_ui_sdk;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.databinding.DialogEmvSelectionBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentBluetoothTroubleshootingBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentBluetoothTroubleshootingBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentErrorBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentErrorBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentHtmlReceiptBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentLoginBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentLoginBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentPrintBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentPrintErrorBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentQrTransactionBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentQrTransactionBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentReceiptBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundCompleteBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundCompleteBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundErrorBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundErrorBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentSplashBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalConnectBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalConnectBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalConnectedBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalConnectedBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalInfoBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalInfoBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalOnInfoBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalOnInfoBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalSearchBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalSearchBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalSelectionBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalSelectionBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalTipBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalTipBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalUpdateBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalUpdateBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionCompleteBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionCompleteBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionProcessingBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionProcessingBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionRetryAuthBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionRetryAuthBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionSignatureBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionSignatureBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionWarningBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionWarningBindingSw600dpImpl;
import com.melvavik.payment_ui_sdk.databinding.ItemAppBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.ItemEmvBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.ItemReceiptBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.ItemReceiptInputBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.ItemTerminalBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.ItemTerminalSelectionCardBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.ItemTroubleshootingCardBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.LayoutReceiptContainerBindingImpl;
import com.melvavik.payment_ui_sdk.databinding.LayoutTerminalListBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state. Every lookup goes through the shared static table, which is filled once
 * when the class is initialised and only read afterwards, so one instance or many behave the same.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are layout resource ids and values are the local case numbers 1 to 36 used by the switch
   * in getDataBinder. The initial capacity of 36 equals the number of entries put below. A key
   * that was never put reads back as 0, which both getDataBinder overloads treat as a layout this
   * mapper does not own. That is why numbering starts at 1 and no entry may map to 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(36);
  static {
    // Each local number must match the case with the same number in getDataBinder. A new layout
    // needs a new unique number here and a case with that number there; otherwise a lookup lands
    // in the wrong case or in none. A layout with an sw600dp variant still has one entry, because
    // Android resource qualifiers give both folder variants the same R.layout id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.dialog_emv_selection, 1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_bluetooth_troubleshooting, 2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_error, 3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_html_receipt, 4);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_login, 5);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_print, 6);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_print_error, 7);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_qr_transaction, 8);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_receipt, 9);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_refund, 10);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_refund_complete, 11);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_refund_error, 12);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_splash, 13);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_terminal_connect, 14);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_terminal_connected, 15);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_terminal_info, 16);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_terminal_on_info, 17);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_terminal_search, 18);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_terminal_selection, 19);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_terminal_tip, 20);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_terminal_update, 21);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_transaction, 22);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_transaction_complete, 23);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_transaction_processing, 24);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_transaction_retry_auth, 25);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_transaction_signature, 26);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.fragment_transaction_warning, 27);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.item_app, 28);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.item_emv, 29);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.item_receipt, 30);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.item_receipt_input, 31);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.item_terminal, 32);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.item_terminal_selection_card, 33);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.item_troubleshooting_card, 34);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.layout_receipt_container, 35);
    // Entry 36 is the highest number. The switch has exactly one case for each number from 1 to
    // 36, so every non-zero value this table can return is handled there.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melvavik.payment_ui_sdk.R.layout.layout_terminal_list, 36);
  }

  /**
   * Returns a new one-element list on every call. Its only entry is the base-adapters mapper from
   * the data binding library, so a caller that walks these dependencies can consult that mapper
   * too, for layouts this class does not know.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A capacity of 1 matches the single mapper added next.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * The result for a given view is null when layoutId is not in the table, a new binding when the
   * layout is known and the root tag matches, and an exception otherwise. Each call constructs a
   * fresh binding object; nothing is cached here. Example: the id of fragment_error maps to 3. A
   * root tagged "layout-sw600dp/fragment_error_0" then gets FragmentErrorBindingSw600dpImpl, and
   * one tagged "layout/fragment_error_0" gets FragmentErrorBindingImpl.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown id reads as 0 from the sparse array. It fails the check below and falls through
    // to the final null return instead of throwing.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only after the id is found, so views of unrelated layouts are never
      // required to carry a tag.
      final Object tag = view.getTag();
      // A known layout whose root has no tag stops here with an unchecked exception rather than
      // returning null. The caller therefore cannot tell this case apart from success by checking
      // the result for null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case follows one pattern. It compares the tag by calling equals on a string literal,
      // so a tag that is not an equal String fails every comparison. It returns the binding class
      // for the first match and otherwise throws IllegalArgumentException naming the layout and
      // the tag it received. No case falls through to the next, so the null return below is
      // reached only for ids outside the table.
      switch(localizedLayoutId) {
        // A layout with a single variant accepts exactly one tag. A root carrying an sw600dp-style
        // tag for this layout would be rejected by the throw below.
        case  1: {
          if ("layout/dialog_emv_selection_0".equals(tag)) {
            return new DialogEmvSelectionBindingImpl(component, view);
          }
          // Also reached when the tag belongs to a different layout. That means layoutId and view
          // were passed in mismatched, and the message shows the tag that was found.
          throw new IllegalArgumentException("The tag for dialog_emv_selection is invalid. Received: " + tag);
        }
        // Two tags are accepted here. The default folder name selects the plain binding class, and
        // the sw600dp folder name selects the Sw600dp class. Both are constructed from the same
        // component and view.
        case  2: {
          if ("layout/fragment_bluetooth_troubleshooting_0".equals(tag)) {
            return new FragmentBluetoothTroubleshootingBindingImpl(component, view);
          }
          // Only tried after the default tag failed. Since the strings differ, at most one of the
          // two tests can match any tag.
          if ("layout-sw600dp/fragment_bluetooth_troubleshooting_0".equals(tag)) {
            return new FragmentBluetoothTroubleshootingBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_bluetooth_troubleshooting is invalid. Received: " + tag);
        }
        // Here the sw600dp tag is tested before the default one, the reverse of case 2. The two
        // tags are distinct strings, so the order of the tests never changes which class is built.
        // Either order is fine when a case is edited.
        case  3: {
          if ("layout-sw600dp/fragment_error_0".equals(tag)) {
            return new FragmentErrorBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_error_0".equals(tag)) {
            return new FragmentErrorBindingImpl(component, view);
          }
          // Reached for any tag other than the two accepted ones, including a correct-looking name
          // for a different layout.
          throw new IllegalArgumentException("The tag for fragment_error is invalid. Received: " + tag);
        }
        // fragment_html_receipt has no sw600dp variant, so only the default-folder tag is
        // accepted.
        case  4: {
          if ("layout/fragment_html_receipt_0".equals(tag)) {
            return new FragmentHtmlReceiptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_html_receipt is invalid. Received: " + tag);
        }
        case  5: {
          // The default tag is tested first here. Swapping it with the sw600dp test below would
          // give the same result for every tag.
          if ("layout/fragment_login_0".equals(tag)) {
            return new FragmentLoginBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_login_0".equals(tag)) {
            return new FragmentLoginBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_login is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/fragment_print_0".equals(tag)) {
            return new FragmentPrintBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_print is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/fragment_print_error_0".equals(tag)) {
            return new FragmentPrintErrorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_print_error is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/fragment_qr_transaction_0".equals(tag)) {
            return new FragmentQrTransactionBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_qr_transaction_0".equals(tag)) {
            return new FragmentQrTransactionBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_qr_transaction is invalid. Received: " + tag);
        }
        // fragment_receipt and fragment_html_receipt in case 4 are separate resource ids with
        // separate tags. A root inflated from one of them cannot be bound as the other.
        case  9: {
          if ("layout/fragment_receipt_0".equals(tag)) {
            return new FragmentReceiptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_receipt is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout-sw600dp/fragment_refund_0".equals(tag)) {
            return new FragmentRefundBindingSw600dpImpl(component, view);
          }
          // Case 10 tests the sw600dp tag first. Like the other two-tag cases, the outcome depends
          // only on which exact string the tag equals.
          if ("layout/fragment_refund_0".equals(tag)) {
            return new FragmentRefundBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_refund is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/fragment_refund_complete_0".equals(tag)) {
            return new FragmentRefundCompleteBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_refund_complete_0".equals(tag)) {
            return new FragmentRefundCompleteBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_refund_complete is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout-sw600dp/fragment_refund_error_0".equals(tag)) {
            return new FragmentRefundErrorBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_refund_error_0".equals(tag)) {
            return new FragmentRefundErrorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_refund_error is invalid. Received: " + tag);
        }
        // A single accepted tag, as with the other default-only layouts in cases 1, 4, 6, 7 and 9.
        case  13: {
          if ("layout/fragment_splash_0".equals(tag)) {
            return new FragmentSplashBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_splash is invalid. Received: " + tag);
        }
        case  14: {
          // The terminal cases 14 to 21 all accept two tags. Their test order varies from case to
          // case, which has no effect on the result.
          if ("layout-sw600dp/fragment_terminal_connect_0".equals(tag)) {
            return new FragmentTerminalConnectBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_terminal_connect_0".equals(tag)) {
            return new FragmentTerminalConnectBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_terminal_connect is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout-sw600dp/fragment_terminal_connected_0".equals(tag)) {
            return new FragmentTerminalConnectedBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_terminal_connected_0".equals(tag)) {
            return new FragmentTerminalConnectedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_terminal_connected is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout-sw600dp/fragment_terminal_info_0".equals(tag)) {
            return new FragmentTerminalInfoBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_terminal_info_0".equals(tag)) {
            return new FragmentTerminalInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_terminal_info is invalid. Received: " + tag);
        }
        case  17: {
          if ("layout-sw600dp/fragment_terminal_on_info_0".equals(tag)) {
            return new FragmentTerminalOnInfoBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_terminal_on_info_0".equals(tag)) {
            return new FragmentTerminalOnInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_terminal_on_info is invalid. Received: " + tag);
        }
        // A root with the default tag gets FragmentTerminalSearchBindingImpl, and one with the
        // sw600dp tag gets FragmentTerminalSearchBindingSw600dpImpl. Any other tag throws.
        case  18: {
          if ("layout/fragment_terminal_search_0".equals(tag)) {
            return new FragmentTerminalSearchBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_terminal_search_0".equals(tag)) {
            return new FragmentTerminalSearchBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_terminal_search is invalid. Received: " + tag);
        }
        case  19: {
          if ("layout/fragment_terminal_selection_0".equals(tag)) {
            return new FragmentTerminalSelectionBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_terminal_selection_0".equals(tag)) {
            return new FragmentTerminalSelectionBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_terminal_selection is invalid. Received: " + tag);
        }
        case  20: {
          if ("layout/fragment_terminal_tip_0".equals(tag)) {
            return new FragmentTerminalTipBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_terminal_tip_0".equals(tag)) {
            return new FragmentTerminalTipBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_terminal_tip is invalid. Received: " + tag);
        }
        case  21: {
          if ("layout/fragment_terminal_update_0".equals(tag)) {
            return new FragmentTerminalUpdateBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_terminal_update_0".equals(tag)) {
            return new FragmentTerminalUpdateBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_terminal_update is invalid. Received: " + tag);
        }
        case  22: {
          // The transaction cases 22 to 27 each pair a default class with an Sw600dp class for the
          // same layout name.
          if ("layout/fragment_transaction_0".equals(tag)) {
            return new FragmentTransactionBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_transaction_0".equals(tag)) {
            return new FragmentTransactionBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_transaction is invalid. Received: " + tag);
        }
        case  23: {
          if ("layout-sw600dp/fragment_transaction_complete_0".equals(tag)) {
            return new FragmentTransactionCompleteBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_transaction_complete_0".equals(tag)) {
            return new FragmentTransactionCompleteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_transaction_complete is invalid. Received: " + tag);
        }
        case  24: {
          if ("layout-sw600dp/fragment_transaction_processing_0".equals(tag)) {
            return new FragmentTransactionProcessingBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_transaction_processing_0".equals(tag)) {
            return new FragmentTransactionProcessingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_transaction_processing is invalid. Received: " + tag);
        }
        case  25: {
          if ("layout-sw600dp/fragment_transaction_retry_auth_0".equals(tag)) {
            return new FragmentTransactionRetryAuthBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_transaction_retry_auth_0".equals(tag)) {
            return new FragmentTransactionRetryAuthBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_transaction_retry_auth is invalid. Received: " + tag);
        }
        case  26: {
          if ("layout/fragment_transaction_signature_0".equals(tag)) {
            return new FragmentTransactionSignatureBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_transaction_signature_0".equals(tag)) {
            return new FragmentTransactionSignatureBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_transaction_signature is invalid. Received: " + tag);
        }
        // The last layout with two variants. Every case after this one accepts a single tag.
        case  27: {
          if ("layout-sw600dp/fragment_transaction_warning_0".equals(tag)) {
            return new FragmentTransactionWarningBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_transaction_warning_0".equals(tag)) {
            return new FragmentTransactionWarningBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_transaction_warning is invalid. Received: " + tag);
        }
        // Cases 28 to 36 cover the item_ and layout_ resources. Each has only a default-folder
        // variant and therefore exactly one accepted tag.
        case  28: {
          if ("layout/item_app_0".equals(tag)) {
            return new ItemAppBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_app is invalid. Received: " + tag);
        }
        case  29: {
          if ("layout/item_emv_0".equals(tag)) {
            return new ItemEmvBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_emv is invalid. Received: " + tag);
        }
        case  30: {
          if ("layout/item_receipt_0".equals(tag)) {
            return new ItemReceiptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_receipt is invalid. Received: " + tag);
        }
        case  31: {
          if ("layout/item_receipt_input_0".equals(tag)) {
            return new ItemReceiptInputBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_receipt_input is invalid. Received: " + tag);
        }
        case  32: {
          if ("layout/item_terminal_0".equals(tag)) {
            return new ItemTerminalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_terminal is invalid. Received: " + tag);
        }
        case  33: {
          if ("layout/item_terminal_selection_card_0".equals(tag)) {
            return new ItemTerminalSelectionCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_terminal_selection_card is invalid. Received: " + tag);
        }
        case  34: {
          if ("layout/item_troubleshooting_card_0".equals(tag)) {
            return new ItemTroubleshootingCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_troubleshooting_card is invalid. Received: " + tag);
        }
        case  35: {
          // The tag must match this exact string. A tag from another folder, or the name of a
          // different layout, reaches the throw below.
          if ("layout/layout_receipt_container_0".equals(tag)) {
            return new LayoutReceiptContainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_receipt_container is invalid. Received: " + tag);
        }
        // The highest case. A layout added to the table needs a case with the same new number,
        // placed anywhere in the switch.
        case  36: {
          if ("layout/layout_terminal_list_0".equals(tag)) {
            return new LayoutTerminalListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_terminal_list is invalid. Received: " + tag);
        }
      }
    }
    // Only ids absent from the table reach this line. The null tells the caller that this mapper
    // has no binding for that id.
    return null;
  }

  /**
   * Returns null for a null or empty array before any lookup is done. For a known layout it only
   * checks that the first view has a tag, and throws if it does not. No path constructs a binding
   * from several views, so every path that does not throw returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is inspected; the remaining views in the array are never read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Ignores the tag argument entirely. No tag string, including those accepted by getDataBinder,
   * maps back to a layout id through this class.
   */
  @Override
  public int getLayoutId(String tag) {
    // 0 means the tag is not known to this mapper
    return 0;
  }

  /**
   * Ignores localId, so no id is ever turned into a name here.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // null means the id is not known to this mapper
    return null;
  }
}
