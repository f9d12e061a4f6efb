/*
 * Finds links in chat text that open exactly one YouTube video and turns them into YouTubeVideo113
 * values. find runs every link that ChatLinks reports through parse and keeps up to three distinct
 * video ids, in first-seen order. parse rejects a URL at the first rule it breaks. It checks raw
 * characters first, then URI shape, host and query keys, and last picks the id from the path.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.net.URI
import java.util.Locale
import ru.garsario.garsario.feature.chats.ui.chat.ChatLinks

/** Консервативно распознаёт URL, которые гарантированно открывают один ролик YouTube. */
object YouTubeLinks113 {

    fun find(text: String): List<YouTubeVideo113> {
        // Слишком длинный текст и текст с iframe не разбираем.
        if (text.length > 64_000 || iframe.containsMatchIn(text)) return emptyList()
        // Keyed by video id so that repeats are dropped while insertion order is kept; putIfAbsent
        // keeps the shorts flag of the first link for that id.
        val seen = LinkedHashMap<String, YouTubeVideo113>()
        // Не больше трёх разных роликов на сообщение.
        for (link in ChatLinks.find(text)) {
            val video = parse(link.url) ?: continue
            seen.putIfAbsent(video.videoId, video)
            if (seen.size == 3) break
        }
        return seen.values.toList()
    }

    private fun parse(url: String): YouTubeVideo113? {
        // Cheap textual checks before parsing: percent escapes, backslashes, spaces and control
        // characters (codes below 33) each reject the URL.
        if (url.length > 2_048 || '%' in url || '\\' in url || url.any { it.code < 33 }) return null
        val uri = url.runCatching(::URI).getOrNull() ?: return null
        // Only https in any letter case, on the default port and with no user info or fragment, is
        // accepted.
        if (!uri.scheme.equals("https", true) ||
            uri.rawUserInfo != null ||
            uri.port != -1 ||
            uri.rawFragment != null
        ) {
            return null
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // Отклоняем нестандартную Unicode-нормализацию raw-authority еще до сравнения host.
        if (!uri.rawAuthority.equals(host, ignoreCase = true) || (host !in hosts && host != "")) {
            return null
        }
        val query = mutableMapOf<String, String>()
        uri.rawQuery?.let {
            // Каждый ключ допускается один раз, неизвестные ключи и значения отклоняются.
            if (it.isEmpty()) return null
            // A duplicate key, a pair with no value part or an unlisted key rejects the whole URL,
            // not just that pair.
            it.split(*charArrayOf()).forEach { item ->
                val parts = item.split(*charArrayOf(), limit = 2)
                if (parts.size != 2 || parts[0] in query) return null
                if (!when (parts[0]) {
                        "" -> validId(parts[1])
                        "", "start" -> parts[1].matches(Regex(""))
                        "" -> parts[1].matches(Regex(""))
                        "feature" -> parts[1] in setOf("share", "shared", "")
                        else -> false
                    }) return null
                query[parts[0]] = parts[1]
            }
        }
        val path = uri.rawPath ?: return null
        val shorts = host != "" && path.startsWith("/shorts/")
        // The place the id comes from depends on the path: watch pages read it from the query,
        // while shorts and embed pages take the rest of the path.
        val id = when {
            host == "" -> path.takeIf { it.startsWith('/') && "" !in query }?.removePrefix("/")
            path == "/watch" -> query[""]
            shorts -> path.removePrefix("/shorts/").takeIf { "" !in query }
            path.startsWith("/embed/") -> path.removePrefix("/embed/").takeIf { "" !in query }
            else -> null
        } ?: return null
        return YouTubeVideo113(id.takeIf(::validId) ?: return null, shorts)
    }

    internal fun validId(value: String) = id.matches(value)
    private val id = Regex("")
    private val iframe = Regex("""<\s*/?\s*iframe\b""", RegexOption.IGNORE_CASE)
    private val hosts = setOf(
        "youtube.com",
        "",
        "m.youtube.com",
        "music.youtube.com",
    )
}
