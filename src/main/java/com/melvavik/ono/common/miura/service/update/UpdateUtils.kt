/*
 * Builds update package file names from update types and gathers version strings from device
 * models into one map keyed by component or file name.
 */
package com.melvavik.ono.common.miura.service.update

import com.melvavik.ono.common.miura.models.OnoMiuraAccessory
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS

object UpdateUtils {

    /**
     * Only the test flag on os picks TESTMPI or MPI; a null os counts as not a test. For
     * "miuraMPI" with version "MPI-1-23", substringAfterLast gives "1-23", so the result is
     * "M000-MPI-V1-23.tar.gz". A version without "MPI-" is used whole. Any unknown updateType is
     * returned as given.
     */
    fun mapUpdateTypeToFilename(
        updateType: String,
        os: OnoMiuraOS?,
        version: String?
    ) =
        when (updateType) {
            "miuraMPI" -> "M000-${if (os?.isTest == true) "TESTMPI" else "MPI"}-V${
                version?.substringAfterLast(
                    delimiter = "MPI-"
                )
            }.tar.gz"
            "miuraConfig" -> "M000-${if (os?.isTest == true) "TESTMPI" else "MPI"}-Vx-x-CONF12-V6.tar.gz"
            "restore_point" -> if (os?.isTest == true) "M000-TESTSETREVIVE-V1-2.tar.gz" else "M000-SETREVIVE-V1-2.tar.gz"
            else -> updateType
        }

    /**
     * The result comes from three sources joined by plus, so a later source overwrites an earlier
     * one on a shared key.
     */
    fun getVersionsMap(
        miuraOS: OnoMiuraOS?,
        miuraMPI: OnoMiuraMPI?,
        accessory: OnoMiuraAccessory?,
        pedConfig: Map<String,String?>?
    ): Map<String, String?> {
        // Null models give null values, not missing keys. miuraConfig repeats the miuraMPI
        // "type-version" string, e.g. type "MPI" and version "1-23" give "MPI-1-23".
        val mapOfVersions = mapOf(
            "miuraOS" to miuraOS?.let { miuraOS.type + "-" + miuraOS.version },
            "miuraMPI" to miuraMPI?.let { miuraMPI.type + "-" + miuraMPI.version },
            "miuraConfig" to miuraMPI?.let { miuraMPI.type + "-" + miuraMPI.version },
            "hardwareRevision" to accessory?.hardwareRevision,
            "firmwareRevisionActive" to accessory?.firmwareRevisionActive,
        )
        // A null pedConfig adds no entries here.
        val mapOfVersionsPedConfig = pedConfig ?: mapOf()

        // Each file name takes its value from a pedConfig key. "RKI" and the PSPSWITCH package
        // both read TRMDOL.CFG, and all values are null when pedConfig is null.
        val mapOfVersionsFake = listOf(
            "prompts.txt.sig" to pedConfig?.get("prompts.txt"),
            "capkeys.cfg.sig" to pedConfig?.get("capkeys.cfg"),
            "idle-screen-yoco.bmp" to pedConfig?.get("MPI-Dynamic.cfg"),
            "M000-PSPSWITCH01-V2-0.tar.gz" to pedConfig?.get("TRMDOL.CFG"),
            "RKI" to pedConfig?.get("TRMDOL.CFG")
        )
        // The mapOfVersionsFake entries are added last, so they override the other maps on the
        // same key.
        return mapOfVersions
            .plus(mapOfVersionsPedConfig)
            .plus(mapOfVersionsFake)
    }
}
