/*
 * Each entry pairs a PED file name with a JSON name, linking seven RKI response items
 * (certificate, KBPK and its signature, SRED and PIN IKSN and TR-31 blocks) to their file and JSON
 * field.
 */
package com.melvavik.ono.common.miura.service.rki

enum class ResponseRkiDataId(val pedFileName: String,val jsonName: String) {
    HSM_CERT(pedFileName = "HSM.crt",jsonName = "hsmCert"),
    KBPK(pedFileName = "kbpk-0001.rsa",jsonName = "kbpk"),
    KBPK_SIG(pedFileName = "kbpk-0001.rsa.sig",jsonName = "kbpkSig"),
    SRED_IKSN(pedFileName = "dukpt-sred-iksn-0001.txt",jsonName = "sredIksn"),
    SRED_TR31(pedFileName = "dukpt-sred-0001.tr31",jsonName = "sredTr31"),
    PIN_IKSN(pedFileName = "dukpt-pin-iksn-0001.txt",jsonName = "pinIksn"),
    PIN_TR31(pedFileName = "dukpt-pin-0001.tr31",jsonName = "pinTr31")
}
