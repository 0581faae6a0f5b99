/*
 * The outcome of caching: playable and length, or whether to retry.
 */
package storage.cache

sealed class CacheResult {
    data class Success(val playable: Boolean, val length: Long) : CacheResult()
    data class Failure(val retry: Boolean) : CacheResult()
}
