/*
 * Empty abstract class with no members, used only as a common supertype.
 */
package com.melvavik.payment_ui_sdk.common.cells

abstract class BaseCell
