package ru.garsario.garsario.feature.feed.ui

import java.net.URI

import ru.garsario.garsario.feature.chats.ui.chat.ChatLinks
import ru.garsario.garsario.feature.chats.ui.chat.heonLinkContent

private val SourcesHeading = Regex("(?i)^(?:Источник|Source)\\s*:")

// Lines that carry a single safe http(s) link without cards, either after a "Source:" heading or as the whole
// last non-blank line, are moved out of the body into the list of source urls.
fun postSources(text: String): PostSources {
    val lines = text.lines()
    val urls = mutableListOf<String>()
    // -1 when every line is blank, so no line counts as last.
    val last = lines.indexOfLast { it.isNotBlank() }
    val body = lines.filterIndexed { i, line ->
        val l = line.trim()
        val link = ChatLinks.find(l).singleOrNull()
        val heading = SourcesHeading.containsMatchIn(l)
        val bareLast = i == last && link != null && l == l.substring(link.start, link.end)
        // Unparsable urls, a missing scheme or host, and embedded user info all count as unsafe.
        val safe = link?.url?.let { url -> runCatching { val uri = URI(url); uri.scheme.lowercase() in setOf("https", "http") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null }.getOrDefault(false) } ?: false
        val hasCards = link?.url?.let { heonLinkContent(it).cards.isNotEmpty() } == true
        if (safe && !hasCards && (heading || bareLast)) { urls += link!!.url; false } else true
    }.joinToString("\n").trim()
    return PostSources(body, urls.distinct())
}
