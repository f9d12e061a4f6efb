/*
 * Validates story server responses before the app uses them. requireProtected checks for schema
 * version 1 and four capability flags. uploaded returns a checked asset id. items parses at most
 * 100 stories, checks each media path against the pattern for its audience, and attaches the
 * validated next-page cursor to the last item.
 */
package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal object StoryContract114 {
    const val CONTACTS = "contacts"
    const val PUBLIC = "public"
    const val PHOTO_SECONDS = 5
    private val mediaPath =
        Regex("^/api/statuses/stories/media/[A-Za-z0-9_-]{1,80}/(original|thumb)$")
    private val legacyPath =
        Regex("^/uploads/statuses/[A-Za-z0-9_-]{1,80}\\.[A-Za-z0-9]{1,8}$")
    private val assetId = Regex("^[A-Za-z0-9_-]{1,80}$")

    /**
     * Returns the input unchanged when it is one of the two constants; any other value throws
     * IllegalArgumentException.
     */
    fun audience(value: String): String {
        require(value == CONTACTS || value == PUBLIC) { "Неизвестная аудитория истории" }
        return value
    }

    fun requireProtected(response: JsonObject) {
        val supported = response.number("schemaVersion") == 1L &&
            response.flag("privacyEnforced") &&
            response.flag("protectedMedia") &&
            response.flag("authorContacts") &&
            response.flag("privateStaging")
        // storyPublicationFailure123 compares against this exact message, so editing the text
        // changes which error the user sees.
        check(supported) { "Сервер ещё не поддерживает защищённые истории" }
    }

    fun uploaded(response: JsonObject): String {
        val version = response.number("schemaVersion") == 1L
        check(version)
        check(response.flag("ownerBound"))
        check(response.flag("privateStaging"))
        // The asset id must be 1 to 80 letters, digits, underscores or hyphens; otherwise the call
        // throws.
        return response.text("assetId")
            ?.takeIf { assetId.matches(it) }
            ?: error("Некорректная закрытая загрузка")
    }

    fun items(response: JsonObject): List<StatusItem> {
        requireProtected(response)
        val raw = response["items"] as? JsonArray
            ?: error("Некорректный ответ историй")
        require(raw.size <= 100) { "Слишком большой ответ историй" }
        val parsed = raw.map { item ->
            val source = item as? JsonObject
                ?: error("Некорректная история")
            val status = StatusItem.fromJson(source)
            require(status.id.isNotBlank() && status.author.id.isNotBlank())
            val audience = source.text("audience")
                ?: error("Не указана аудитория истории")
            // Stories marked legacy_public must use upload file paths. All other stories must use
            // the protected media endpoint ending in original or thumb.
            val expected = if (audience == "legacy_public") legacyPath else mediaPath
            require(expected.matches(status.videoUrl)) { "Незащищённый адрес медиа истории" }
            require(status.thumbUrl == null || expected.matches(status.thumbUrl)) {
                "Незащищённый адрес медиа истории"
            }
            // Non-legacy audiences must be contacts or public, so an unknown audience fails even
            // when its paths are valid.
            if (audience != "legacy_public") audience(audience)
            status
        }
        val cursor = response.text("nextCursor")
        require(
            cursor == null ||
                cursor.length in 1..256 && cursor.matches(Regex("^[A-Za-z0-9_-]+$")),
        )
        // Only the last item receives the cursor, and a null cursor is written there too.
        if (parsed.isEmpty()) return parsed
        return parsed.dropLast(1) + parsed.last().copy(paginationCursor114 = cursor)
    }
}
