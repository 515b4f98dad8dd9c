/*
 * Holds a position as latitude, longitude and accuracy, all doubles.
 */
package com.melvavik.payment_ui_sdk.data.params

data class Location(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double
)
