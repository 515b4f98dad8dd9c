package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * Counterpart of ServiceNotReady; carries nothing, so equality is reference equality.
 */
class ServiceReady : Command.LoggedOnDebugOnlyFullContent()
