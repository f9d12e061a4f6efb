package ru.garsario.garsario.core.update

import okhttp3.HttpUrl
import ru.garsario.garsario.core.net.OriginSnapshot133

/**
 * Совпадает ли origin маршрута с сохранённым. Если сохранённого нет, он выводится из
 * логического URL (корневой путь, без query и fragment). Без маршрута — совпадение,
 * только когда и сохранённого нет.
 */
fun sameApkOrigin133(logical: HttpUrl?, route: OriginSnapshot133?, stored: String?): Boolean {
    // With no route, it matches only when no origin was stored either.
    if (route == null) return stored == null
    val expected = stored
        ?: logical?.newBuilder()?.encodedPath("/")?.query(null)?.fragment(null)?.build()?.toString()
    // A null expected value never equals the route's origin.
    return expected == route.origin.toString()
}
