/*
 * Defines the HTTP header names the API layer uses, each paired with a flag marking whether its
 * value is sensitive.
 */
package com.melvavik.ono.common.api

/**
 * isSensitive defaults to false, so only the entries that pass true are flagged.
 */
enum class ApiHeaderKey(val value: String, val isSensitive: Boolean = false) {
    CORE_AUTH_TOKEN("X-Auth-Token", true),
    SDK_INTEGRATION_SECRET("SDK-Integration-Secret", true),
    SDK_INTEGRATION_TOKEN("SDK-Integration-Token", true),
    ONO_MERCHANT_ID("X-MerchantId"),
    ONO_MERCHANT_TOKEN("X-TransactionToken", true),
    X_CORRELATION_ID("X-Correlation-ID"),
    ONO_SDK_INSTANCE_ID("X-OnoSdk-Instance-ID")
}
