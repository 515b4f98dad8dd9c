/*
 * Describes a named tracking event with string metadata; category is "OnoSDK" unless one is given.
 */
package com.melvavik.ono.common.api.bodies

data class TrackingEventBody(val name: String, val meta: Map<String, String>, val category: String = "OnoSDK")
