/*
 * Describes one downloadable update file with value-style equality; its properties can be read
 * from outside but can only be assigned within the class.
 */
package com.melvavik.ono.common.modules.terminal.models

class UpdateFile {
    lateinit var url: String
        private set
    lateinit var md5sum: String
        private set
    var size = 0
        private set
    lateinit var type: String
        private set
    lateinit var version: String
        private set

    /**
     * Two instances are equal when all five properties match. Like hashCode and toString, this can
     * throw UninitializedPropertyAccessException if a lateinit property is still unassigned.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateFile) return false
        if (url != other.url) return false
        if (md5sum != other.md5sum) return false
        if (size != other.size) return false
        if (type != other.type) return false
        if (version != other.version) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the property hashes with the usual multiply-by-31 scheme, so files that are
        // equal hash alike.
        var result = url.hashCode()
        result = 31 * result + md5sum.hashCode()
        result = 31 * result + size
        result = 31 * result + type.hashCode()
        result = 31 * result + version.hashCode()
        return result
    }

    override fun toString(): String {
        return "UpdateFile(url=$url, md5sum=$md5sum, size=$size, type=$type, version=$version)"
    }
}
