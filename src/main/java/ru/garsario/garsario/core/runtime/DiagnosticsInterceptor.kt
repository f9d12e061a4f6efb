/*
 * Times each OkHttp call and adds an "http" sample to DiagnosticBuffer in a finally block, with
 * the outcome taken from the status code or the failure.
 */
package ru.garsario.garsario.core.runtime

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

// HTTP-сэмпл диагностики: статус и время ответа. Запросы к /api/runtime/ не
// измеряются. Буфер пишет только при enabled; сэмпл ключится на владельца
// в момент перехвата.
@Singleton
class DiagnosticsInterceptor @Inject constructor(
    private val buffer: DiagnosticBuffer,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (chain.request().url.encodedPath.startsWith("/api/runtime/")) {
            return chain.proceed(chain.request())
        }
        // Read before the call, so add rejects a sample whose account changed while the request
        // ran.
        val owner = buffer.currentOwner()
        val start = System.nanoTime()
        var outcome = "ok"
        return try {
            val response = chain.proceed(chain.request())
            outcome = when {
                // Example: 503 gives "5xx", 404 gives "4xx", and 302 gives "ok".
                response.code >= 500 -> "5xx"
                response.code >= 400 -> "4xx"
                else -> "ok"
            }
            response
        } catch (e: IOException) {
            // A canceled call's IOException is recorded as "cancelled". The exception is always
            // rethrown.
            outcome = if (chain.call().isCanceled()) "cancelled" else "network"
            throw e
        } finally {
            val ms = (System.nanoTime() - start) / 1_000_000
            buffer.add(DiagnosticSample("http", ms, outcome), owner)
        }
    }
}
