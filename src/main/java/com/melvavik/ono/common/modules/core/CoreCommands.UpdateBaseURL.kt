package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.store.Command

/**
 * baseURL is taken as given; no format check happens here.
 */
data class UpdateBaseURL(val baseURL: String) : Command.LoggedOnDebugOnlyFullContent()
