/*
 * Describes one pending update: its files, installation text and sequence position.
 */
package com.melvavik.ono.common.modules.terminal.models

data class AvailableUpdate(
    val files: List<UpdateFile>,
    val installation: String,
    val message: String?,
    val updateIndex: Int?,
    val totalUpdates: Int?
)
