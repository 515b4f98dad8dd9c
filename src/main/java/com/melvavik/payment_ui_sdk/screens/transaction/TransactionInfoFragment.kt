/*
 * A TransactionInfoFragmentBase that adds no behaviour of its own.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

class TransactionInfoFragment : TransactionInfoFragmentBase() {

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
