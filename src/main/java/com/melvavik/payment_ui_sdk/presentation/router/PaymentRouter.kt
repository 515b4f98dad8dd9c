/*
 * Merges terminal and transaction navigation into one interface without adding members.
 */
package com.melvavik.payment_ui_sdk.presentation.router

/**
 * Router already comes through both parents, so listing it adds nothing.
 */
interface PaymentRouter : TerminalRouter, TransactionRouter, Router
