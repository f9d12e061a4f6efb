package ru.garsario.garsario.feature.channels

import java.net.URI

object ChannelLinks {
    private val idPattern = Regex("[A-Za-z0-9_-]{1,191}")

    fun shareUrl(id: String): String {
        require(idPattern.matches(id))
        return "https://share.example/api/channels/link/$id"
    }

    fun channelId(url: String): String? {
        return runCatching {
            val uri = URI(url)
            // Links with user info, a port, a query or a fragment are refused, so a post link is
            // not read as a plain channel link.
            if (uri.rawUserInfo != null || uri.port != -1 || uri.rawQuery != null || uri.rawFragment != null) return null
            val id = when {
                uri.scheme.equals("https", true) && uri.host.equals("share.example", true) && uri.path.startsWith("/api/channels/link/") ->
                    uri.path.removePrefix("/api/channels/link/")
                uri.scheme.equals("heon", true) && uri.host == "channel" ->
                    uri.path.removePrefix("/")
                else -> return null
            }
            id.takeIf(idPattern::matches)
        }.getOrNull()
    }

    fun postUrl(channelId: String, postId: String, commentId: String? = null): String {
        require(idPattern.matches(postId) && (commentId == null || idPattern.matches(commentId)))
        // Example: channel c1, post p1 and comment k2 give .../link/c1?post=p1&comment=k2, and
        // shareUrl checks the channel id.
        return shareUrl(channelId) + "?post=$postId" + commentId?.let { "&comment=$it" }.orEmpty()
    }

    // Reads the post id and optional comment id from the query of a channel link.
    fun discussion(url: String): Pair<String, String?>? {
        return runCatching {
            val uri = URI(url)
            if (uri.rawUserInfo != null || uri.port != -1 || uri.rawFragment != null) return null
            if (!(uri.scheme.equals("https", true) && uri.host.equals("share.example", true) &&
                    uri.path.startsWith("/api/channels/link/")) &&
                !(uri.scheme == "heon" && uri.host == "channel")
            ) return null
            // Rebuilds the link without its query so that channelId, which refuses queries, can
            // check the channel part.
            val link = URI(uri.scheme, uri.authority, uri.path, null, null).toString()
            channelId(link) ?: return null
            val query = uri.rawQuery ?: return null
            val parts = query.split('&')
            // Allows one or two pairs, each with exactly one equals sign; duplicate keys, unknown
            // keys or bad ids then return null.
            if (parts.size !in 1..2 || parts.any { it.count { ch -> ch == '=' } != 1 }) return null
            val entries = parts.map { it.split('=') }
            if (entries.map { it[0] }.distinct().size != entries.size) return null
            if (entries.any { it[0] !in listOf("post", "comment") || !idPattern.matches(it[1]) }) return null
            val values = entries.associate { it[0] to it[1] }
            val post = values["post"] ?: return null
            post to values["comment"]
        }.getOrNull()
    }
}
