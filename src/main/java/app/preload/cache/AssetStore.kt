package app.preload.cache

import android.content.Context
import java.io.File

/**
 * Files under the app's files dir, in a folder of their own.
 */
class AssetStore(context: Context, folder: String) {
    private val dir = File(context.filesDir, folder).apply { mkdirs() }

    fun file(fileName: String) = File(dir, fileName)

    fun assetExists(fileName: String) = file(fileName).exists()

    fun resolveAssetPath(fileName: String, context: Context): String = file(fileName).absolutePath

    fun delete(fileName: String) = file(fileName).delete()

    fun clear() = dir.listFiles()?.forEach { it.delete() }
}
