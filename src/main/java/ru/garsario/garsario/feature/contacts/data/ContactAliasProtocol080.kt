/*
 * Checks and converts contact alias data between JSON objects with schemaVersion 1 and typed
 * values. Revisions are decimal strings that must fit a signed 64-bit range, and they are compared
 * by length and then by text. Each entry is checked for length, system accounts and unsafe
 * characters. snapshot and source read incoming objects, while write, snapshotJson and
 * selectSource build outgoing ones. Every rejection throws IllegalArgumentException with the same
 * message.
 */
package ru.garsario.garsario.feature.contacts.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.model.SystemAccount

internal object ContactAliasProtocol080 {
    /**
     * Equals Long.MAX_VALUE. Higher revisions are rejected, and this value can't be used as a
     * write base.
     */
    const val MAXIMUM_REVISION = "9223372036854775807"

    fun revision(value: String, writeBase: Boolean = false): String {
        // The regex forbids leading zeros and allows at most 19 digits. At 19 digits, text order
        // matches numeric order, so "9223372036854775808" compares above the maximum and is
        // rejected.
        val valid = value.matches(Regex("""0|[1-9][0-9]{0,18}""")) &&
                (value.length < 19 || value <= MAXIMUM_REVISION) &&
                (!writeBase || value != MAXIMUM_REVISION)
        if (!valid) throw IllegalArgumentException("invalid_contact_alias_snapshot")
        return value
    }

    /**
     * Validation bans leading zeros, so a shorter string is always a smaller number. For "99" and
     * "100", length 2 < 3 gives a negative result, while plain text order would put "99" first.
     */
    fun compareRevision(left: String, right: String): Int {
        revision(left)
        revision(right)
        if (left.length != right.length) {
            return left.length.compareTo(right.length)
        }
        return left.compareTo(right)
    }

    fun entry(userId: String, displayName: String): ContactAliasEntry080 {
        if (
            userId.isEmpty() ||
            userId.length >= 192 ||
            SystemAccount.isSystem(userId) ||
            !safeText(userId) ||
            displayName.isEmpty() ||
            displayName.codePointCount(0, displayName.length) > 160 ||
            !safeText(displayName)
        ) {
            throw IllegalArgumentException("invalid_contact_alias_snapshot")
        }
        return ContactAliasEntry080(userId = userId, displayName = displayName)
    }

    // Rejects padded text, broken surrogate pairs, control and separator characters,
    // and format characters other than ZWNJ/ZWJ.
    private fun safeText(value: String): Boolean {
        // Text with leading or trailing whitespace or a U+FEFF byte order mark differs from its
        // trimmed copy, so it fails.
        if (value != value.trim { it.isWhitespace() || it == '\uFEFF' }) {
            return false
        }
        var index = 0
        while (index < value.length) {
            val character = value[index]
            if (character.isSurrogate()) {
                // A lone low surrogate, or a high surrogate with no low surrogate after it, fails.
                if (!character.isHighSurrogate() || index + 1 >= value.length || !value[index + 1].isLowSurrogate()) {
                    return false
                }
            }
            val scalar = Character.codePointAt(value, index)
            val category = Character.getType(scalar)
            if (
                category == Character.CONTROL.toInt() ||
                category == Character.LINE_SEPARATOR.toInt() ||
                category == Character.PARAGRAPH_SEPARATOR.toInt() ||
                category == Character.FORMAT.toInt() &&
                scalar != 0x200C &&
                scalar != 0x200D
            ) {
                return false
            }
            // Moves ahead two chars for supplementary code points, so the low surrogate isn't
            // checked again on its own.
            index += Character.charCount(scalar)
        }
        return true
    }

    fun snapshot(json: JsonObject): ContactAliasSnapshot080 {
        schema(json)
        val revision = revision(string(json, "revision"))
        // Copies at most 10,001 elements, which is enough to detect an oversized array without
        // copying all of it.
        val entries = (json["entries"] as? JsonArray)?.take(MAXIMUM_ENTRIES + 1)
            ?: invalid()
        if (entries.size > MAXIMUM_ENTRIES) {
            invalid()
        }
        val decoded = entries.map { element ->
            val value = element as? JsonObject ?: invalid()
            entry(string(value, "userId"), string(value, "displayName"))
        }.sortedBy(ContactAliasEntry080::userId)
        // Fewer distinct ids than entries means a userId repeats.
        if (decoded.map(ContactAliasEntry080::userId).toSet().size != decoded.size) {
            invalid()
        }
        return ContactAliasSnapshot080(revision, decoded)
    }

    fun write(baseRevision: String, entries: List<ContactAliasEntry080>): JsonObject {
        // Rejects MAXIMUM_REVISION as a base.
        revision(baseRevision, writeBase = true)
        if (
            entries.size > MAXIMUM_ENTRIES ||
            entries.map(ContactAliasEntry080::userId).toSet().size != entries.size
        ) {
            invalid()
        }
        // Each entry is checked again through entry() before encoding, and the sort gives stable
        // output.
        val encoded = entries.map { entry(it.userId, it.displayName) }
            .sortedBy(ContactAliasEntry080::userId)
        return buildJsonObject {
            put("schemaVersion", 1)
            put("baseRevision", baseRevision)
            put(
                "entries",
                JsonArray(
                    encoded.map {
                        buildJsonObject {
                            put("userId", it.userId)
                            put("displayName", it.displayName)
                        }
                    },
                ),
            )
        }
    }

    fun source(json: JsonObject): ContactAliasSource080 {
        schema(json)
        val source = ContactAliasSource080(
            revision = revision(string(json, "revision")),
            selected = strictBoolean(json, "selected"),
            isCurrentSource = strictBoolean(json, "isCurrentSource"),
            canWrite = strictBoolean(json, "canWrite"),
        )
        // A current source must be selected, and a selected writable source must be the current
        // one.
        if (
            (source.isCurrentSource && !source.selected) ||
            (source.canWrite && source.selected && !source.isCurrentSource)
        ) {
            invalid()
        }
        return source
    }

    fun snapshotJson(snapshot: ContactAliasSnapshot080): JsonObject {
        val encoded = write(
            baseRevision = if (snapshot.revision == MAXIMUM_REVISION) "0" else snapshot.revision,
            entries = snapshot.entries,
        ).filterKeys { it != "baseRevision" }
        return JsonObject(encoded + ("revision" to JsonPrimitive(revision(snapshot.revision))))
    }

    fun selectSource(baseRevision: String): JsonObject =
        buildJsonObject {
            put("schemaVersion", 1)
            put("baseRevision", revision(baseRevision, writeBase = true))
        }

    private fun invalid(): Nothing =
        throw IllegalArgumentException("invalid_contact_alias_snapshot")

    private fun string(json: JsonObject, key: String): String {
        val value = json[key] as? JsonPrimitive ?: invalid()
        // A numeric or boolean primitive fails, even if its content looks valid.
        if (!value.isString) invalid()
        return value.content
    }

    private fun schema(json: JsonObject) {
        // Requires the unquoted number 1. A quoted "1" is not equal, because JsonPrimitive
        // equality also compares isString.
        if (json["schemaVersion"] != JsonPrimitive(1)) {
            invalid()
        }
    }

    private fun strictBoolean(json: JsonObject, key: String): Boolean =
        when (json[key]) {
            // Only real JSON booleans match. The string "true" and null are rejected.
            JsonPrimitive(true) -> true
            JsonPrimitive(false) -> false
            else -> invalid()
        }

    private const val MAXIMUM_ENTRIES = 10_000
}
