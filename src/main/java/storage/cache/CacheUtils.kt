package storage.cache

import java.security.MessageDigest

object CacheUtils {
    /** The asset's file name: the SHA-1 of its URL. */
    fun assetFileName(url: String) =
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    fun currentDate() = System.currentTimeMillis()
}
