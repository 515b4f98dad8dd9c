/*
 * Wraps an integer image value as a BaseCell list item.
 */
package com.melvavik.payment_ui_sdk.screens.terminal.cells

import com.melvavik.payment_ui_sdk.common.cells.BaseCell

class AppCell(val image: Int): BaseCell()
