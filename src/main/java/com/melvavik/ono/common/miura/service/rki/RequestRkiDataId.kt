/*
 * Each entry pairs a file name with a JSON key, tying four RKI request items to their file and to
 * their key in a JSON payload.
 */
package com.melvavik.ono.common.miura.service.rki

enum class RequestRkiDataId(val fileName :String, val jsonKey : String) {
    PROD_SIGNING_CERTIFICATE(fileName = "prod-sign.crt", jsonKey = "prodSignCert"),
    TERMINAL_CERTIFICATE(fileName = "terminal.crt", jsonKey = "terminalCert"),
    TEMP_KEYLOAD_CERTIFICATE(fileName = "temp-keyload.crt", jsonKey = "tempLoadCert"),
    SUGGESTED_IKSN(fileName = "suggested-iksn.txt", jsonKey = "suggestedIKSN")
}
