/*
 * Enumerates selectable SDK environments: production, staging, Egyptian production and a set of
 * animal-named environments.
 */
package com.melvavik.payment_ui_sdk.data.enums

enum class SDKEnvironment {

    PRODUCTION,
    STAGING,
    PRODUCTION_EGYPT,

    CAMEL,
    COW,
    DINGO,
    FISH,
    HIPPO,
    LLAMA,
    PANDA,
    RACCOON,
    RAT,
    RAVEN,
    TARDIGRADE,
    TOUCAN,
    WOLF,
    ZEBRA;
}
