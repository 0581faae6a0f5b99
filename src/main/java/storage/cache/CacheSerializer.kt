/*
 * Persists the cache journal as a string and loads it back as a JSON object.
 */
package storage.cache

import android.content.Context
import org.json.JSONObject

interface CacheSerializer {
    suspend fun writeCacheJournal(context: Context, journal: String): Boolean
    suspend fun deleteCacheJournal(context: Context): Boolean
    suspend fun loadCacheJournal(context: Context): JSONObject
}
