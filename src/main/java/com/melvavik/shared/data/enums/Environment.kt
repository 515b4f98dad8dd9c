/*
 * Lists the deployment targets; the extension functions in EnvironmentExtensions pick base URLs
 * for each constant.
 */
package com.melvavik.shared.data.enums

enum class Environment {
    PRODUCTION,
    STAGING,
    PRODUCTION_EGYPT,
    TARDIGRADE,
    ZEBRA,
    CAMEL,
    COW,
    DINGO,
    FISH,
    HIPPO,
    LLAMA,
    PANDA,
    RACCOON,
    RAT,
    TOUCAN,
    RAVEN,
    WOLF,
}
