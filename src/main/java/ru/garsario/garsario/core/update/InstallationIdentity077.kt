/*
 * Gives this install a persistent identity string stored through AtomicFile under the no-backup
 * files directory. An existing file must hold exactly 36 ASCII bytes forming a canonical version-4
 * UUID. Otherwise a new random UUID is written, read back and verified. All instances share one
 * lock.
 */
package ru.garsario.garsario.core.update

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID

/** The install ownership atom: a random version-4 UUID in canonical text form, never backed up. */
class InstallationIdentity077(context: Context) {
    private val root = File(context.noBackupFilesDir, "installation077")
    private val file = AtomicFile(File(root, "identity"))

    /**
     * Neither branch returns a bad value: an unusable directory or file throws
     * IllegalStateException.
     */
    fun getOrCreate(): String = synchronized(lock) {
        check(root.isDirectory || root.mkdirs()) { "installation_identity_unavailable" }
        // The backup file also counts as existing because openRead restores from it, so an
        // interrupted write is not replaced by a new identity.
        if (file.baseFile.exists() || File(root, "identity.bak").exists()) {
            val bytes = file.openRead().use { input ->
                check(input.channel.size() == 36L) { "installation_identity_invalid" }
                ByteArray(36).also { buffer ->
                    var written = 0
                    // A read may return fewer bytes than requested, so the loop fills all 36
                    // bytes; a count of zero or less means the file ended early.
                    while (written < buffer.size) {
                        val count = input.read(buffer, written, buffer.size - written)
                        check(count > 0) { "installation_identity_invalid" }
                        written += count
                    }
                }
            }
            return@synchronized canonical(String(bytes, Charsets.US_ASCII))
        }
        val identity = UUID.randomUUID().toString()
        val output = file.startWrite()
        try {
            output.write(identity.toByteArray(Charsets.US_ASCII))
            file.finishWrite(output)
            // Reading the file back confirms the stored bytes match the generated identity before
            // it is returned.
            val readBack = file.openRead().use { input ->
                input.channel.size() == 36L && input.readBytes().contentEquals(identity.toByteArray(Charsets.US_ASCII))
            }
            check(readBack) { "installation_identity_commit_failed" }
        } catch (exception: Exception) {
            file.failWrite(output)
            throw exception
        }
        identity
    }

    private fun canonical(value: String): String {
        val parsed = runCatching { UUID.fromString(value) }.getOrNull()
        // Comparing with toString rejects non-canonical text such as uppercase hex; variant 2 is
        // the standard UUID layout.
        check(parsed != null && parsed.toString() == value && parsed.version() == 4 && parsed.variant() == 2) {
            "installation_identity_invalid"
        }
        return value
    }

    companion object { private val lock = Any() }
}
