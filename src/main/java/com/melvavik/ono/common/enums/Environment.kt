/*
 * The deployment environments; productionEnvs groups the two production variants together.
 */
package com.melvavik.ono.common.enums

enum class Environment {
    PRODUCTION,
    PRODUCTION_EGYPT,
    STAGING,
    DEVELOPMENT,
    TESTING,
    ;

    companion object {
        val productionEnvs = setOf(PRODUCTION, PRODUCTION_EGYPT)
    }
}
