package ru.garsario.garsario.core.update

import okhttp3.HttpUrl
import ru.garsario.garsario.core.net.OriginSnapshot133
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.garsario.garsario.core.net.OriginRouting133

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

/**
 * Скачивание APK во временный `.part` с возобновлением по HTTP Range.
 *
 * Особенности:
 *  - прогресс считается от реально записанных байт;
 *  - каждый цикл чтения проверяет `ensureActive()`, а сетевой вызов держится в [activeCall];
 *  - `.part` + `.part.meta` (url / ETag ‖ Last-Modified / total / transportOrigin) переживают
 *    рестарт; если сохранённый transportOrigin не совпадает с текущим маршрутом 133, `.part`
 *    удаляется и загрузка начинается с нуля;
 *  - по завершении `.part` переименовывается в целевой файл, мета удаляется.
 *
 * [pause] — задержка между попытками, по умолчанию `delay(attempt * RETRY_PAUSE_MS)`.
 */
class ApkDownloader(
    private val http: OkHttpClient,
    private val maxFailures: Int = MAX_FAILURES,
    private val pause: suspend (attempt: Int) -> Unit = { delay(it * RETRY_PAUSE_MS) },
    private val routing133: OriginRouting133 = OriginRouting133.shared,
) {
    /** Текущий сетевой вызов, null между попытками. */
    @Volatile var activeCall: Call? = null
        private set

    /**
     * Скачивает [url] в [target] через `.part` рядом с ним. Прогресс — от записанных байт
     * ([onProgress]). Маршрут 133 выбирается один раз на вызов, если он включён и владеет URL.
     *
     * HTTP-ошибки 4xx пробрасываются сразу, прочие сбои повторяются до [maxFailures] попыток
     * без продвижения подряд.
     */
    suspend fun download(
        url: String,
        target: File,
        onProgress: (received: Long, total: Long) -> Unit,
    ) {
        // An unparsable URL gives null, and the download then goes without a 133 route.
        val routeUrl = url.toHttpUrlOrNull()
        // Маршрут берётся один раз на вызов, чтобы все повторы шли через один origin.
        val routePlan: OriginSnapshot133? = if (routing133.isEnabled() && routeUrl != null && routing133.owns(routeUrl)) {
            routing133.select()
        } else null
        target.parentFile?.mkdirs()
        val part = partFile(target)
        val meta = metaFile(target)
        val stored = PartMeta.read(meta)
        // Старый .part годится только для того же URL и того же transportOrigin.
        var knownMeta = if (stored != null && stored.url == url && part.exists() &&
            sameApkOrigin133(routeUrl, routePlan, stored.transportOrigin)
        ) {
            stored
        } else {
            part.delete()
            // transportOrigin is null when no route is selected.
            PartMeta(url = url, validator = null, total = -1, transportOrigin = routePlan?.origin?.toString())
        }

        var failures = 0
        var roundsOnNewRoute = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            val before = part.length()
            // A `.part` already at its known total is finished. Requesting `bytes=<total>-` would
            // only get a 416.
            if (knownMeta.total > 0 && before == knownMeta.total) break
            try {
                when (val step = fetch(url, part, meta, knownMeta, routePlan, onProgress)) {
                    is Step.Done -> break
                    Step.Restart -> {
                        // With MAX_RESTARTS = 2, the third restart in one call throws.
                        roundsOnNewRoute += 1
                        part.delete()
                        knownMeta = PartMeta(url, null, -1, transportOrigin = routePlan?.origin?.toString())
                        // The reset meta is saved at once, so the old validator is not sent with a
                        // Range against an empty `.part`.
                        PartMeta.write(meta, knownMeta)
                        // не больше MAX_RESTARTS перезапусков с нуля за один download
                        if (roundsOnNewRoute > MAX_RESTARTS) throw IOException("файл на сервере меняется во время скачивания")
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpStatusException) {
                // This catch must stay before the IOException one, because HttpStatusException is
                // an IOException.
                if (e.code in 400..499) throw e // клиентская ошибка — повтор не поможет
                failures = countFailure(part, before, failures, e)
                // мета на диске могла обновиться во время попытки
                knownMeta = PartMeta.read(meta)?.takeIf { it.url == url } ?: knownMeta
                pause(failures)
            } catch (e: IOException) {
                if (roundsOnNewRoute > MAX_RESTARTS) throw e
                failures = countFailure(part, before, failures, e)
                knownMeta = PartMeta.read(meta)?.takeIf { it.url == url } ?: knownMeta
                pause(failures)
            }
        }

        // The old target is removed first, because renameTo may fail when the destination exists.
        if (target.exists() && !target.delete()) throw IOException("не удалось заменить прежний файл")
        if (!part.renameTo(target)) throw IOException("не удалось переименовать .part")
        meta.delete()
    }

    /**
     * Считает неудачную попытку по продвижению [part] относительно [before] (длины до начала
     * попытки): при продвижении счётчик становится 1, иначе растёт на 1. При
     * `failures > maxFailures` пробрасывает [cause].
     */
    private fun countFailure(part: File, before: Long, failures: Int, cause: IOException): Int {
        val after = part.length()
        // Progress resets the counter to 1, not 0, so the failed attempt itself still counts. With
        // maxFailures = 5, five attempts in a row without new bytes rethrow the cause.
        val next = if (after > before) 1 else failures + 1
        if (next > maxFailures) throw cause
        return next
    }

    private suspend fun fetch(
        url: String,
        part: File,
        meta: File,
        known: PartMeta,
        route: OriginSnapshot133?,
        onProgress: (Long, Long) -> Unit,
    ): Step {
        val have = part.length()
        val requestBuilder = Request.Builder().url(url)
        // Маршрут 133 передаётся в запросе типизированным тегом.
        if (route != null) {
            requestBuilder.tag(OriginSnapshot133::class.java, route)
        }
        if (have > 0) {
            requestBuilder.header("Range", rangeHeader(have))
            // If the validator no longer matches, the server sends 200 with the full body.
            // planResponse then rewrites the file from zero.
            known.validator?.let { requestBuilder.header("If-Range", it) }
        }
        // без сжатия, чтобы длины совпадали с байтами на диске
        requestBuilder.header("Accept-Encoding", "identity")
        val request = requestBuilder.build()
        val call = http.newCall(request)
        activeCall = call
        try {
            call.execute().use { resp ->
                val body = when (val p = planResponse(have, resp.code, resp.header("Content-Range"), resp.body.contentLength(), known.total)) {
                    is Plan.Fail -> throw HttpStatusException(resp.code)
                    Plan.Restart -> return Step.Restart
                    Plan.AlreadyComplete -> return Step.Done(known.copy(total = have))
                    is Plan.Write -> p
                }
                // мета пишется до тела, чтобы следующий запуск мог продолжить с валидатором
                val next = PartMeta(url, validatorOf(resp) ?: known.validator, body.total, transportOrigin = known.transportOrigin)
                PartMeta.write(meta, next)
                val received = writeBody(resp, part, body.append, body.total, onProgress)
                // A short read with a known total falls through to the IOException below. The loop
                // then retries with Range from the new length.
                return when {
                    body.total > 0 && received == body.total -> Step.Done(next)
                    // More bytes than declared cannot be trusted, so the whole file is fetched
                    // again.
                    body.total > 0 && received > body.total -> Step.Restart
                    // размер заранее неизвестен — итог равен принятому
                    body.total <= 0 -> Step.Done(next.copy(total = received))
                    else -> throw IOException("оборвалось на $received из ${body.total}")
                }
            }
        } finally {
            // Cleared in finally, so activeCall is non-null only while this request is running.
            activeCall = null
        }
    }

    private suspend fun writeBody(resp: Response, part: File, append: Boolean, total: Long, onProgress: (Long, Long) -> Unit): Long {
        // When appending, the count starts from the existing length, so progress covers earlier
        // attempts too.
        var written = if (append) part.length() else 0L
        onProgress(written, total)
        resp.body.byteStream().use { input ->
            FileOutputStream(part, append).use { out ->
                val buffer = ByteArray(BUFFER_BYTES)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    written += read
                    onProgress(written, total)
                }
            }
        }
        return written
    }

    // Слабый ETag (W/) для If-Range не годится — тогда Last-Modified.
    private fun validatorOf(resp: Response): String? =
        resp.header("ETag")?.takeUnless { it.startsWith("W/") } ?: resp.header("Last-Modified")

    /** Разобранный `Content-Range`; -1 там, где значения нет. */
    data class ContentRange(val start: Long, val total: Long)

    companion object {
        // For `app.apk` this gives `app.apk.part`, and metaFile gives `app.apk.part.meta`.
        fun partFile(target: File): File = File("${target.path}.part")
        fun metaFile(target: File): File = File("${target.path}.part.meta")

        const val MAX_FAILURES = 5
        const val MAX_RESTARTS = 2
        // The default pause grows linearly: the third attempt waits 3 × 3000 = 9000 ms.
        const val RETRY_PAUSE_MS = 3_000L
        private const val BUFFER_BYTES = 64 * 1024

        /** `Range: bytes=<have>-` — продолжение с точных [have] байт. */
        fun rangeHeader(have: Long): String = "bytes=$have-"

        /** Парсит `Content-Range: bytes <start>-<end>/<total>`; null, если заголовка/формата нет. */
        fun parseContentRange(h: String?): ContentRange? {
            val m = Regex("""^\s*bytes\s+(?:(\d+)-(\d+)|\*)/(\d+|\*)\s*$""").find(h ?: return null) ?: return null
            return ContentRange(m.groupValues[1].toLongOrNull() ?: -1, m.groupValues[3].toLongOrNull() ?: -1)
        }

        /**
         * Решает, что делать с ответом на запрос.
         * - 200 → пишем с нуля, размер из Content-Length.
         * - 206 с `Content-Range`, начинающимся ровно с [have] → дописываем; если известный
         *   размер не совпадает с total из заголовка → начинаем с нуля.
         * - 206 без заголовка или с иным стартом → начинаем с нуля.
         * - 416 с total, равным [have] → файл уже целиком; иначе → начинаем с нуля.
         * - прочее → [Plan.Fail].
         */
        fun planResponse(have: Long, code: Int, contentRange: String?, contentLength: Long, knownTotal: Long): Plan = when (code) {
            // When Content-Length is unknown, total is -1. The attempt then ends as Done with
            // whatever was received.
            200 -> Plan.Write(append = false, total = contentLength)
            206 -> {
                val range = parseContentRange(contentRange)
                when {
                    // A 206 that starts anywhere other than `have` cannot be appended without
                    // leaving a gap or an overlap.
                    range == null || range.start != have -> Plan.Restart
                    // A changed total in 206 means the file on the server differs from the one the
                    // `.part` came from, so appending would mix two files.
                    knownTotal > 0 && range.total > 0 && range.total != knownTotal -> Plan.Restart
                    else -> Plan.Write(append = true, total = range.total)
                }
            }
            416 -> {
                val range = parseContentRange(contentRange)
                if (have > 0 && range != null && range.total == have) Plan.AlreadyComplete else Plan.Restart
            }
            else -> Plan.Fail(code)
        }
    }

    /** Решение по ответу сервера. */
    sealed interface Plan {
        /** Пишем тело: дописываем ([append]) или с нуля; ожидаемый размер [total]. */
        data class Write(val append: Boolean, val total: Long) : Plan
        /** Возобновлять нельзя — `.part` стирается, загрузка с нуля. */
        data object Restart : Plan
        /** 416 при уже полном `.part`. */
        data object AlreadyComplete : Plan
        /** Любой иной HTTP-код. */
        data class Fail(val code: Int) : Plan
    }

    private class HttpStatusException(val code: Int) : IOException("HTTP $code")

    private sealed interface Step {
        data class Done(val meta: PartMeta) : Step
        data object Restart : Step
    }
}
