package ru.garsario.garsario.core.net

import java.io.IOException
import javax.inject.Inject
import javax.inject.Named
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Asks the selected origin for the app version: any HTTP answer below 500 means the service is
 * reachable, a 5xx that it is up but unavailable, and no origin or no answer that it is
 * unreachable.
 */
class HttpConnectionProbe111 @Inject constructor(
    @Named("bare") private val bare: OkHttpClient,
    private val routing: OriginRouting133,
) : ConnectionProbe111 {
    override suspend fun check(): ProbeResult111 {
        val snapshot = try {
            routing.select()
        } catch (_: IOException) {
            return ProbeResult111.Unreachable
        }
        val request = Request.Builder()
            .url(snapshot.origin.newBuilder().encodedPath(OriginRouting133.API_PROBE_PATH133).build())
            .header("Cache-Control", "no-cache")
            .tag(OriginSnapshot133::class.java, snapshot)
            .build()
        val call = bare.newCall(request)
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resume(ProbeResult111.Unreachable)
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.use { it.code }
                    cont.resume(if (code >= 500) ProbeResult111.ServiceUnavailable else ProbeResult111.Reachable)
                }
            })
        }
    }
}
