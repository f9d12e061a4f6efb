/*
 * Builds the cache directory path under the canonical form of its parent. Symlinks in the parent
 * are resolved, the parent must be an existing directory, and the leaf name is re-attached
 * unchanged.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

fun trustedAndroidCacheBase113(context: Context): File = trustedAndroidCacheBase113(context.cacheDir)

/** Возвращает каталог кэша внутри реального пути родителя; пустое имя, точки и разделители отклоняются. */
fun trustedAndroidCacheBase113(osProvidedCacheDir: File): File {
    // Rejects names that could escape or climb the parent, such as "..", "a/b" or "a\\b".
    require(osProvidedCacheDir.name.isNotBlank() && osProvidedCacheDir.name != "." && osProvidedCacheDir.name != ".." && '/' !in osProvidedCacheDir.name && '\\' !in osProvidedCacheDir.name)
    val parent = requireNotNull(osProvidedCacheDir.parentFile)
        .toPath().toRealPath().toFile()
    // toRealPath already throws if the parent is missing, and this check rejects a parent that is
    // not a directory.
    require(Files.isDirectory(parent.toPath(), LinkOption.NOFOLLOW_LINKS))
    return File(parent, osProvidedCacheDir.name)
}
