/*
 * Provides two top-level helpers. One validates and normalizes avatar URLs for notifications. The
 * other wraps any loader in the same 3-second bound and null-on-failure rule.
 */
@file:JvmName("NotificationAvatarsKt")

package ru.garsario.garsario.core.push

import android.graphics.Bitmap
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal fun safeNotificationAvatarUrl(raw: String?): String? {
    // Trims the input; an empty result or one over 2048 characters returns null.
    val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2_048 } ?: return null
    // Relative "/uploads/..." paths get a fixed https origin prepended; absolute URLs pass through
    // unchanged for checking.
    val candidate = if (trimmed.startsWith("/uploads/")) "https://media.example$trimmed" else trimmed
    return try {
        val uri = URI(candidate)
        // Accepts only https on one of four listed hosts, with no user info, a default or 443
        // port, and a path under /uploads/ without "..".
        if (uri.scheme == "https" &&
            uri.host in setOf("media.example", "site.example", "www.site.example", "api.app.example") &&
            uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            uri.path.startsWith("/uploads/") &&
            !uri.path.contains("..")
        ) {
            candidate
        } else {
            null
        }
    } catch (_: Exception) {
        // A malformed URI throws during parsing and maps to null here.
        null
    }
}

// Любой сбой или таймаут — null. Отмену корутины не перехватываем — прокидываем вверх.
internal suspend fun boundedNotificationAvatar(
    load: suspend (String) -> Bitmap?,
    url: String?,
): Bitmap? {
    // A null or blank URL returns null without calling the loader.
    if (url.isNullOrBlank()) return null
    return try {
        withTimeoutOrNull(3_000L) { load(url) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
