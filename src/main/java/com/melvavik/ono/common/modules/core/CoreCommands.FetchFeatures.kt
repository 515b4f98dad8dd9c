package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * No payload; each instance is equal only to itself, not to others.
 */
class FetchFeatures : Command.LoggedOnDebugOnlyFullContent()
