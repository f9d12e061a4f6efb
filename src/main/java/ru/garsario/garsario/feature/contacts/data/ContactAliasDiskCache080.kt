/*
 * Stores one alias snapshot per owner as a JSON file written through AtomicFile. write wraps the
 * snapshot together with the plain owner id. read parses the file back and returns null on any
 * exception, on a file over 16 MiB, on malformed JSON, or when the stored owner id differs. delete
 * removes that owner's file.
 */
package ru.garsario.garsario.feature.contacts.data

import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.xionJson

class ContactAliasDiskCache080(private val root: File) : ContactAliasCache080 {
    // One file per owner, named by the SHA-256 hex of the owner id.
    private fun file(ownerId: String): AtomicFile {
        // Each digest byte becomes two lowercase hex digits, so every file name is 64 characters
        // whatever the id contains.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(ownerId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return AtomicFile(File(root, "$key.json"))
    }

    override fun read(ownerId: String): ContactAliasSnapshot080? = runCatching {
        file(ownerId).openRead().use { stream ->
            if (stream.channel.size() > 16_777_216L) return@use null
            val object1 = xionJson.parseToJsonElement(
                stream.bufferedReader().readText()
            ) as? JsonObject ?: return@use null
            // The id stored inside the file is compared as well, so a file holding a different id
            // reads as absent.
            if (object1["ownerId"] != JsonPrimitive(ownerId)) return@use null
            ContactAliasProtocol080.snapshot(object1["snapshot"] as? JsonObject ?: return@use null)
        }
    }.getOrNull()

    override fun write(ownerId: String, snapshot: ContactAliasSnapshot080) {
        val bytes = buildJsonObject {
            put("ownerId", ownerId)
            put("snapshot", ContactAliasProtocol080.snapshotJson(snapshot))
        }.toString().toByteArray(Charsets.UTF_8)
        // This is the same 16 MiB cap that read enforces, so any snapshot written here can be read
        // back.
        require(bytes.size <= 16_777_216) { "contact_alias_cache_limit" }
        check(root.isDirectory || root.mkdirs()) { "contact_alias_cache_unavailable" }
        val target = file(ownerId)
        val stream = target.startWrite()
        try {
            stream.write(bytes)
            target.finishWrite(stream)
        } catch (failure: Exception) {
            target.failWrite(stream)
            throw failure
        }
    }

    override fun delete(ownerId: String) = file(ownerId).delete()
}
