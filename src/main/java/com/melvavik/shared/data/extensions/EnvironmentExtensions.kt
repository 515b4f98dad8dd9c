/*
 * Maps an Environment to service base URLs and to the OnoEnvironment type. Each URL function first
 * reads the API_BASE_URL_PROPERTY system property and returns it as is when set, so one override
 * redirects core and Ono calls alike. Otherwise a when over the enum picks the host.
 */
package com.melvavik.shared.data.extensions

import com.melvavik.shared.data.enums.Environment
import com.melvavik.ono.common.enums.Environment as OnoEnvironment

/**
 * System property that, when set, points every API base URL at one server (e.g. the API stand-in on
 * loopback) instead of the environment's hosts.
 */
const val API_BASE_URL_PROPERTY = "melvavik.api.baseUrl"

/**
 * This when is an exhaustive expression with no else, so adding an Environment constant fails
 * compilation until a host is added here.
 */
fun Environment.mapEnvToUrl(): String {
    System.getProperty(API_BASE_URL_PROPERTY)?.let { return it }
    return when(this) {
        Environment.PRODUCTION -> "https://core.paysample.example"
        Environment.STAGING -> "https://core.paysample-beta.example"
        Environment.PRODUCTION_EGYPT -> "https://core.paysample.example"
        Environment.TARDIGRADE -> "https://core.tardigrade.paysample-beta.example"
        Environment.ZEBRA -> "https://core.zebra.paysample-beta.example"
        Environment.CAMEL -> "https://core.camel.paysample-beta.example"
        Environment.COW -> "https://core.cow.paysample-beta.example"
        Environment.DINGO -> "https://core.dingo.paysample-beta.example"
        Environment.FISH -> "https://core.fish.paysample-beta.example"
        Environment.HIPPO -> "https://core.hippo.paysample-beta.example"
        Environment.LLAMA -> "https://core.llama.paysample-beta.example"
        Environment.PANDA -> "https://core.panda.paysample-beta.example"
        Environment.RACCOON -> "https://core.racoon.paysample-beta.example"
        Environment.RAT -> "https://core.rat.paysample-beta.example"
        Environment.TOUCAN -> "https://core.toucan.paysample-beta.example"
        Environment.RAVEN -> "https://core.raven.paysample-beta.example"
        Environment.WOLF -> "https://core.wolf.paysample-beta.example"
    }
}

/**
 * Null is treated as production. STAGING and the two production values are answered directly, and
 * every other constant falls through to mapEnvToUrl, which repeats the property check.
 */
fun Environment?.mapEnvToCoreBaseUrl(): String {
    System.getProperty(API_BASE_URL_PROPERTY)?.let { return it }
    return when(this) {
        null -> "https://core.paysample.example"
        Environment.STAGING -> "https://core.paysample-beta.example"
        Environment.PRODUCTION -> "https://core.paysample.example"
        Environment.PRODUCTION_EGYPT -> "https://core.paysample.example"
        else -> mapEnvToUrl()
    }
}

/**
 * Null and PRODUCTION get the production Ono host, while STAGING, ZEBRA and FISH share the UAT
 * host. All remaining test environments, such as PANDA, get the mock proxy host.
 */
fun Environment?.mapEnvToOnoBaseUrl(): String {
    System.getProperty(API_BASE_URL_PROPERTY)?.let { return it }
    return when (this) {
        null,
        Environment.PRODUCTION -> "https://api.onoconnect.com"
        Environment.STAGING -> "https://api.uat.onoconnect.com"
        // PRODUCTION_EGYPT gets the core production host rather than an Ono host, the same value
        // as mapEnvToCoreBaseUrl(PRODUCTION_EGYPT).
        Environment.PRODUCTION_EGYPT -> "https://core.paysample.example"
        Environment.ZEBRA,
        Environment.FISH -> "https://api.uat.onoconnect.com"
        else -> "https://mock.paysample-proxy.example"
    }
}

/**
 * Ignores the system property; every branch, including STAGING and else, returns
 * OnoEnvironment.PRODUCTION.
 */
fun Environment.mapEnvToOnoEnv(): OnoEnvironment {
    return when (this) {
        Environment.PRODUCTION -> OnoEnvironment.PRODUCTION
        Environment.STAGING -> OnoEnvironment.PRODUCTION
        Environment.PRODUCTION_EGYPT -> OnoEnvironment.PRODUCTION
        else -> OnoEnvironment.PRODUCTION
    }
}
