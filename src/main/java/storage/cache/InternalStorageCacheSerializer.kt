/*
 * Stores a JSON cache journal as a private file under the app's internal files directory, and does
 * every write, delete and load on the IO dispatcher. Write and delete report success as a Boolean.
 * Load always yields a JSONObject: an empty one if the file is missing or cannot be read or
 * parsed.
 */
package storage.cache

import android.content.Context
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class InternalStorageCacheSerializer(
    private val journalName: String,
    private val clientErrorController: ClientErrorControllerIf
) : CacheSerializer {

    override suspend fun writeCacheJournal(context: Context, journal: String): Boolean =
        // Try to write the json journal to file. Return true/false depending on write success.
        withContext(Dispatchers.IO) {
            try {
                // MODE_PRIVATE replaces any existing journal with this name, and the file lands in
                // filesDir, the same directory delete and load use.
                context.openFileOutput(journalName, Context.MODE_PRIVATE).let { fos ->

                    fos.use {
                        it.write(journal.toByteArray())
                    }
                }
                true
            } catch (e: Exception) {
                HyprMXLog.d("Exception writing cache journal to disk")
                false
            }
        }

    override suspend fun deleteCacheJournal(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            // File.delete returns false when no journal exists, so a missing file reads the same
            // as a failed delete.
            File(context.filesDir, journalName).delete()
        }

    override suspend fun loadCacheJournal(context: Context): JSONObject =
        withContext(Dispatchers.IO) {
            var journal = JSONObject()
            try {
                val journalFile = File(context.filesDir, journalName)
                // A missing journal is not treated as an error, so nothing is logged or reported
                // here.
                if (!journalFile.exists()) {
                    return@withContext journal
                }

                run {
                    journal = journalFile.inputStream().bufferedReader().use { reader ->
                        JSONObject(reader.readText())
                    }
                }
            } catch (e: Exception) {
                // Unreadable or malformed JSON is logged, sent to the client error controller and
                // replaced with an empty object.
                val errorMessage = "Error loading $journalName from disk."
                HyprMXLog.e(errorMessage)
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeFailureToLoad,
                    errorMessage,
                    2
                )
                journal = JSONObject()
            }
            journal
        }
}
