package com.melvavik.ono.common.miura.models

/**
 * The terminal's payment application (MPI), as reported in its software info.
 */
data class OnoMiuraMPI(
    val type: String,
    val version: String,
)
