package ru.garsario.garsario.feature.chats.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.inject.Inject
import javax.inject.Singleton

/** Stable local copies of queued attachments, kept in the app's files
 * directory so a queued send keeps a path that stays valid. */
@Singleton
class OutboxFiles @Inject constructor(@ApplicationContext private val context: Context) {
    fun dir(): File = File(context.filesDir, "chat_outbox").also { it.mkdirs() }

    /** Synchronously copies [path] into the outbox directory unless it is already
     * an outbox file. On failure the original [path] is returned unchanged. */
    fun stash(path: String, name: String? = null): String {
        var output: File? = null
        return try {
            val root = dir().canonicalFile
            val source = File(path).canonicalFile
            // A file already in the outbox is reused rather than copied again.
            if (source.parentFile == root) return path
            // Characters outside [A-Za-z0-9_.-] become '_' and only the last 120 are kept, so the
            // extension survives; createTempFile adds a unique part, so equal names never clash.
            output = File.createTempFile(
                "pending_",
                "_" + (name ?: source.name).replace(Regex("[^A-Za-z0-9_.-]"), "_").takeLast(120),
                root,
            )
            FileInputStream(source).use { input -> FileOutputStream(output).use { copied -> input.copyTo(copied) } }
            output.path
        } catch (_: Exception) {
            // Removes a partial copy so no orphan is left behind.
            output?.delete()
            path
        }
    }

    fun drop(path: String) {
        try {
            val root = dir().canonicalFile
            val file = File(path).canonicalFile
            // Canonical paths resolve ".." and symlinks; only regular files directly inside the
            // outbox are deleted.
            if (file.parentFile == root && file.isFile) file.delete()
        } catch (_: Exception) {
        }
    }

    fun clear() {
        // dir() recreates the directory on next use.
        try { dir().deleteRecursively() } catch (_: Exception) {}
    }
}
