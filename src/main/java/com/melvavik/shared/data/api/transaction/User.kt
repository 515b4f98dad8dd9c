/*
 * Identifies a staff member by business UUID, full name and staff ID.
 */
package com.melvavik.shared.data.api.transaction

data class User(
    val businessUUID: String,
    val fullName: String,
    val staffId: String,
)
