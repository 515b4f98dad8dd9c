/*
 * Abstracts a string key-value store that PersistenceDriver keeps transaction records in.
 */
package com.melvavik.ono.common.persist

interface IPersistentStorage {
    fun put(key: String, value: String)
    fun get(key: String): String?
    fun remove(key: String)
    fun keys(): Set<String>
}
