package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * Carries no data; as a plain class, instances compare by identity only.
 */
class ClearAuthentication : Command.FullContentOnLog()
