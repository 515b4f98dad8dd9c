/*
 * The kinds of network connection: none, mobile data or Wi-Fi.
 */
package com.melvavik.ono.common.enums

enum class NetworkConnectionType {
    None,
    Mobile,
    Wifi,
    ;
}
