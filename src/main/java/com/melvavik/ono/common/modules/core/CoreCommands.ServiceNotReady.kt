package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * Counterpart of ServiceReady; no payload, and instances compare by identity alone.
 */
class ServiceNotReady : Command.LoggedOnDebugOnlyFullContent()
