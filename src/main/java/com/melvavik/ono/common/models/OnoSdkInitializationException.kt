/*
 * Signals a failed SDK initialization and carries only a message; it extends Throwable directly.
 */
package com.melvavik.ono.common.models

class OnoSdkInitializationException(message: String) : Throwable(message)
