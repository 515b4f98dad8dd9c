/*
 * Services requiring a tag string; QueueCommand bounds its service type by this interface.
 */
package com.melvavik.ono.common.queue

interface ISDKService {
    val tag: String
}
