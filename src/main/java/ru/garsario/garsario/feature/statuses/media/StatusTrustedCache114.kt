package ru.garsario.garsario.feature.statuses.media

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/** Resolves the cache base as the given leaf name under the real path of its parent directory. */
fun trustedStatusCacheBase114(osProvidedCacheDir: File): File {
    val leaf = osProvidedCacheDir.name
    // A single plain name keeps the result directly under the resolved parent.
    require(leaf.isNotBlank() && leaf !="." && leaf !=".." && '/' !in leaf && '\\' !in leaf)
    val parent = requireNotNull(osProvidedCacheDir.parentFile).toPath().toRealPath().toFile()
    require(Files.isDirectory(parent.toPath(), LinkOption.NOFOLLOW_LINKS))
    return File(parent, leaf)
}

/** Rejects paths that are not normalized or that have symbolic-link components. */
fun safeStatusCachePath114(file: File): Boolean {
    return try {
        val abs = file.toPath().toAbsolutePath()
        // Any dot segment makes the normalized form differ.
        if (abs != abs.normalize()) return false
        var current = abs.root
        var ok = true
        // Checks every prefix, so a link at any depth rejects the path.
        abs.forEach { component -> current = current.resolve(component); if (Files.isSymbolicLink(current)) ok = false }
        ok
    } catch (e: Exception) {
        false
    }
}
