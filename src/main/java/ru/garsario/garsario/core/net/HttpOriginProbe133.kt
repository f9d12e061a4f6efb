/*
 * Decides whether an origin serves the expected probe resource and reports one Boolean. start
 * builds one uncached request for the purpose's path and hands it to a ProbeRun. The ProbeRun runs
 * at most two calls against one 20-second deadline: the first at once, the second after the first
 * fails or when the 1.5-second hedge timer fires. A single monitor guards the run's state, and
 * finish acts only once.
 */
package ru.garsario.garsario.core.net

import java.io.IOException
import java.net.Proxy
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Probes an origin with at most two calls: a second call is started after a hedge delay
 * or when the first one fails, and both share one deadline.
 */
class HttpOriginProbe133(
    private val sha256: String,
    testProxy133: Proxy? = null,
    private val purpose: OriginProbePurpose133 = OriginProbePurpose133.BULK_DIAGNOSTIC,
) : OriginProbe133 {

    private val client = originProbeClient133(testProxy133)

    override fun start(
        origin: HttpUrl,
        completed: (ready133: Boolean) -> Unit,
    ): () -> Unit {
        // A bulk probe needs a 64-character lowercase hex digest; without one it reports false at
        // once and returns a canceller that does nothing.
        if (
            purpose == OriginProbePurpose133.BULK_DIAGNOSTIC &&
            !sha256.matches(Regex("[a-f0-9]{64}"))
        ) {
            completed(false)
            return {}
        }
        val path = if (purpose == OriginProbePurpose133.API_ADMISSION) {
            "/api/app/version"
        } else {
            "/downloads/heon-route134-probe.bin"
        }
        // The identity encoding and no-cache headers ask for the raw bytes, since the body is
        // compared exactly below.
        val request = Request.Builder()
            .url(origin.newBuilder().encodedPath(path).build())
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-cache, no-store, no-transform")
            .header("Connection", "close")
            .build()

        val run = ProbeRun(request, completed)
        run.begin()
        // Cancelling calls finish with null, which stops the timers and calls without invoking
        // completed.
        return { run.finish(null) }
    }

    private inner class ProbeRun(
        private val request: Request,
        private val completed: (Boolean) -> Unit,
    ) {
        private val monitor = Any()
        private val calls = ArrayList<Call>(2)
        private var failures = 0
        private var done = false
        /**
         * toLong keeps 20,000 ms times 1,000,000 = 2e10 ns clear of Int overflow.
         */
        private val deadline =
            System.nanoTime() + ROUTE_BUDGET_MS.toLong() * 1_000_000L
        private var hedgeTimer: ScheduledFuture<*>? = null
        private var deadlineTimer: ScheduledFuture<*>? = null

        fun begin() {
            synchronized(monitor) {
                deadlineTimer = timer.schedule(
                    { finish(ready = false) },
                    ROUTE_BUDGET_MS.toLong(),
                    TimeUnit.MILLISECONDS,
                )
                hedgeTimer = timer.schedule(
                    { attempt() },
                    HEDGE_DELAY_MS.toLong(),
                    TimeUnit.MILLISECONDS,
                )
            }
            attempt()
        }

        private fun attempt() {
            val call = synchronized(monitor) {
                // This return leaves attempt itself, so late hedge or retry triggers do nothing
                // once the run has ended or both calls exist.
                if (done || calls.size == 2) return
                if (System.nanoTime() >= deadline) {
                    null
                } else {
                    client.newCall(request).also {
                        // The call timeout is the shared deadline, so a hedged call only gets the
                        // time that is left.
                        it.timeout().deadlineNanoTime(deadline)
                        calls.add(it)
                    }
                }
            }
            if (call == null) {
                finish(ready = false)
                return
            }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    report(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Any exception while reading or checking counts as an invalid response.
                    val valid = runCatching {
                        response.use {
                            // A missing Content-Encoding passes: the safe call yields null, and
                            // null == false is false.
                            if (it.code != 200 ||
                                it.header("Content-Encoding")
                                    ?.equals("identity") == false
                            ) {
                                return@use false
                            }
                            val source = it.body.source()
                            if (purpose == OriginProbePurpose133.API_ADMISSION) {
                                val contentType = it.body.contentType()
                                contentType?.subtype == "json" &&
                                    it.body.contentLength() <= 16_384L &&
                                    run {
                                        // Requesting one byte past the 16,384 limit exposes an
                                        // oversized body: a 20,000-byte body buffers at least
                                        // 16,385 bytes and fails.
                                        source.request(16_385L)
                                        source.buffer.size <= 16_384L &&
                                            validApiProbeBody133(source.readByteArray())
                                    }
                            } else {
                                // Likewise, only a body of exactly 65,536 bytes reaches the digest
                                // check.
                                source.request(PROBE_BYTES + 1L)
                                source.buffer.size == PROBE_BYTES &&
                                    validProbeBody133(source.readByteArray(), sha256)
                            }
                        }
                    }.getOrDefault(false)
                    report(valid)
                }
            })
        }

        fun report(valid: Boolean) {
            if (valid) {
                finish(ready = true)
                return
            }
            val startSecond = synchronized(monitor) {
                if (done) return
                // With stable136 = 2, the first failure starts another call and the second ends
                // the run. If both calls already exist, that attempt returns at once and the other
                // call decides.
                ++failures == stable136
            }
            if (startSecond) finish(ready = false) else attempt()
        }

        fun finish(ready: Boolean?) {
            val callsToCancel = synchronized(monitor) {
                if (done) return
                done = true
                // Cancelled calls then fail into report, where done turns them into no-ops.
                hedgeTimer?.cancel(false)
                deadlineTimer?.cancel(false)
                calls.toList()
            }
            callsToCancel.forEach(Call::cancel)
            if (ready != null) {
                // A valid response that arrives after the deadline still reports not ready.
                completed(ready && System.nanoTime() < deadline)
            }
        }
    }

    private companion object {
        const val stable136 = 2
        const val ROUTE_BUDGET_MS = 20_000
        const val HEDGE_DELAY_MS = 1_500L
        const val PROBE_BYTES = 65_536L

        /**
         * One daemon thread serves every probe; removeOnCancelPolicy drops cancelled tasks, so
         * finished runs do not leave their 20-second deadline tasks queued.
         */
        val timer: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, "HEON-probe-hedge134").apply { isDaemon = true }
        }.apply {
            removeOnCancelPolicy = true
        }
    }

}
