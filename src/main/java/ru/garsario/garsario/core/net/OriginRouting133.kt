/*
 * Routes HTTPS requests for a fixed set of hosts to one of two origins, primary or relay, chosen
 * by probing both through an OriginProbe133 and caching the winner for 30 seconds. In
 * selectBlocking, one caller becomes the leader and starts the probes into a shared Flight that
 * the other callers wait on. accept records each probe answer under the lock, then completes the
 * Flight's future and runs its cancel callbacks. fail and networkChanged retire a Flight. The
 * interceptor that install adds gets a snapshot for each request, rewrites owned URLs to that
 * origin, and expires the cache when the transport fails. The helper functions build the probe
 * client and check probe bodies and auth rejections.
 */
package ru.garsario.garsario.core.net

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import java.net.Proxy
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.Request
import ru.garsario.garsario.core.config.AppConfig

// Chooses between the primary and relay origins by probing both, caches the choice, and rewrites
// owned requests to the chosen origin.
class OriginRouting133(
    private val primary: HttpUrl,
    private val relay: HttpUrl,
    private val enabled: () -> Boolean,
    private val probe: OriginProbe133,
    private val now: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    // Guards every mutable field below; future completion and cancel callbacks run after the lock
    // is released.
    private val lock = Any()
    // Starts at primary with sequence 0 and changes only when accept picks an origin.
    private val _snapshots = MutableStateFlow(OriginSnapshot133(primary, 0))
    val snapshots: StateFlow<OriginSnapshot133> = _snapshots.asStateFlow()
    // Used only while now() is before expires; transportFailed and networkChanged drop it early.
    private var cached: OriginSnapshot133? = null
    private var expires = 0L
    // Backoff deadline, set 2 seconds ahead when both probes fail or the current flight fails;
    // selectBlocking throws until it passes.
    private var unavailableUntil = 0L
    // The probe group in progress, shared by concurrent callers of selectBlocking; null when no
    // probe is running.
    private var flight: Flight? = null
    // Bumped on each network change, so accept ignores a Flight from an older generation and
    // selectBlocking rejects its result.
    private var networkGeneration = 0L
    private var network = "initial"
    // Incremented for each selection, so the first chosen snapshot has 1 and the startup one keeps
    // 0.
    private var sequence = 0L

    init {
        // The relay snapshot is built once up front, like the primary one for the flow.
        OriginSnapshot133(relay, 0)
    }

    // Never probes: returns a fresh primary snapshot with sequence 0 when routing is disabled or
    // the cache is missing or expired.
    fun currentSnapshot(): OriginSnapshot133 = synchronized(lock) {
        val selected = cached
        if (!enabled() || selected == null || now() >= expires) OriginSnapshot133(primary, 0) else selected
    }

    // Gives a websocket URL only while the live cached choice is the relay; a primary choice or an
    // expired one yields null.
    fun selectedFallbackUri(path: String): String? = synchronized(lock) {
        val selected = cached
        if (!enabled() || selected == null || now() >= expires || selected.origin != relay) null
        else selected.websocketUrl(path)
    }

    fun isEnabled(): Boolean = enabled()

    // Moved to the IO dispatcher because selection can block for up to the probe deadline plus 500
    // ms.
    suspend fun select(): OriginSnapshot133 = withContext(Dispatchers.IO) { selectBlocking() }

    fun selectBlocking(): OriginSnapshot133 {
        if (!enabled()) return OriginSnapshot133(primary, 0)
        val leader: Boolean
        // Under the lock, an unexpired cache returns at once and an active backoff throws.
        // Otherwise the caller joins the existing flight as a follower or creates one and becomes
        // its leader, with the pair's first value true.
        val operation = synchronized(lock) {
            cached?.let { if (now() < expires) return it }
            if (now() < unavailableUntil) throw IOException("heon_origin_backoff")
            flight?.let { existing -> false to existing } ?: run {
                val fresh = Flight(networkGeneration)
                flight = fresh
                true to fresh
            }
        }
        leader = operation.first
        val owned = operation.second
        if (leader) {
            // Primary is started first and its callback passes direct = true; the relay probe is
            // skipped if the primary already settled the flight.
            listOf(primary to true, relay to false).forEach { (origin, direct) ->
                if (owned.result.isDone) return@forEach
                val cancel = probe.start(origin) { ok -> accept(owned, direct, ok) }
                // If the flight was decided or replaced while start ran, accept or fail has
                // already copied the cancel list, so this cancel is run right away instead of
                // being stored.
                val alreadyDecided = synchronized(lock) {
                    if (owned.result.isDone || flight !== owned) true else {
                        owned.cancel += cancel
                        false
                    }
                }
                if (alreadyDecided) cancel()
            }
        }
        return try {
            // Waits 20,500 ms. A network change during the wait raises retired_origin_probe inside
            // the try, so the catch below reports it as heon_origin_unavailable.
            owned.result.get(PROBE_DEADLINE_MS133 + 500L, TimeUnit.MILLISECONDS).also {
                synchronized(lock) { if (owned.network != networkGeneration) throw IOException("retired_origin_probe") }
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag and leaves the flight running for the other waiters.
            Thread.currentThread().interrupt()
            throw IOException("origin_wait_cancelled", e)
        } catch (e: Exception) {
            // Any failure, including the wait timing out, retires the owned probe group.
            fail(owned)
            throw IOException("heon_origin_unavailable", e)
        }
    }

    // A null path counts as "none", and reporting the same network again returns early, so the
    // cache survives.
    fun networkChanged(path: String?) {
        val retired = synchronized(lock) {
            val value = path ?: "none"
            if (network == value) return
            network = value; networkGeneration += 1
            cached = null; expires = 0L; unavailableUntil = 0L
            // The old flight is taken and the field cleared in one step, so fail runs outside the
            // lock and sets no backoff for it.
            flight.also { flight = null }
        }
        retired?.let(::fail)
    }

    // Primary success wins at once. A relay success wins once the primary has failed or the grace
    // period has passed. Two failures set a 2-second backoff. Example: relay ok at t with no
    // primary answer schedules the timer; primary ok at t+100 picks primary, and with no answer by
    // t+150 the timer picks the relay.
    private fun accept(owned: Flight, direct: Boolean, ok: Boolean, graceElapsed: Boolean = false) {
        var cancel: List<() -> Unit> = emptyList()
        var selected: OriginSnapshot133? = null
        var emptyFailure = false
        synchronized(lock) {
            // Late answers for a replaced, outdated or decided flight change nothing.
            if (flight !== owned || owned.network != networkGeneration || owned.result.isDone) return
            if (direct) owned.primary = ok else owned.relay = ok
            if (graceElapsed) owned.graceElapsed = true
            // When the relay succeeds before the primary has answered, give the primary 150 ms
            // before settling on the relay. A failed primary never delays the relay.
            if (owned.relay == true && owned.primary == null && !owned.graceScheduled) {
                owned.graceScheduled = true
                // The timer call repeats the relay's success and only adds graceElapsed.
                val grace = timer.schedule({ accept(owned, direct = false, ok = true, graceElapsed = true) }, 150, TimeUnit.MILLISECONDS)
                owned.cancel += { grace.cancel(false) }
            }
            val target = when {
                owned.primary == true -> primary
                owned.relay == true && (owned.primary == false || owned.graceElapsed) -> relay
                else -> null
            }
            if (target != null) {
                selected = OriginSnapshot133(target, ++sequence).also {
                    cached = it; expires = now() + 30_000L
                    unavailableUntil = 0L; _snapshots.value = it
                }
            } else if (owned.primary == false && owned.relay == false) {
                unavailableUntil = now() + 2_000L
                emptyFailure = true
            }
            if (selected != null || emptyFailure) {
                // The flight is cleared and its cancels copied only once it is decided, so the
                // other probe and the grace timer are stopped after the future completes.
                flight = null; cancel = owned.cancel.toList()
            }
        }
        selected?.let { owned.result.complete(it) }
        if (emptyFailure) owned.result.completeExceptionally(IOException("heon_origin_unavailable"))
        cancel.forEach { it() }
    }

    // Backoff is set only while owned is still the current flight; completing an already finished
    // future has no effect.
    private fun fail(owned: Flight) {
        val cancel = synchronized(lock) {
            if (flight === owned) {
                flight = null; unavailableUntil = now() + 2_000L
            }
            owned.cancel.toList()
        }
        owned.result.completeExceptionally(IOException("heon_origin_unavailable"))
        cancel.forEach { it() }
    }

    // Compared with ==, so the cache expires only when the failed snapshot matches the cached one.
    fun transportFailed(snapshot: OriginSnapshot133) {
        synchronized(lock) { if (cached == snapshot) expires = 0L }
    }

    // Only scheme, host and port change; path, query and fragment carry over. The require rejects
    // snapshots for any other origin.
    fun rewrite(url: HttpUrl, snapshot: OriginSnapshot133): HttpUrl {
        if (!enabled() || !owns(url)) return url
        require(snapshot.origin == primary || snapshot.origin == relay)
        return url.newBuilder().scheme(snapshot.origin.scheme).host(snapshot.origin.host).port(snapshot.origin.port).build()
    }

    fun owns(url: HttpUrl): Boolean {
        if (url.scheme != "https" || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) return false
        if (url.host == primary.host || url.host == relay.host) return true
        val heon = url.host in setOf("app.example", "www.app.example", "api.service.example")
        return heon && (url.encodedPath.startsWith("/uploads/") || url.encodedPath.startsWith("/downloads/"))
    }

    // Earlier RoutingInterceptors are removed so repeated installs don't stack, and the new one
    // goes first so later interceptors see the routed URL. When routing is enabled, retries and
    // redirects are turned off and HTTP/1.1 is forced. A pin fixes the snapshot for this client.
    fun install(builder: OkHttpClient.Builder, pin: OriginSnapshot133? = null): OkHttpClient.Builder =
        builder.apply {
            interceptors().removeAll { it is RoutingInterceptor }
            interceptors().add(0, RoutingInterceptor(this@OriginRouting133, pin))
            if (!isEnabled()) return@apply
            retryOnConnectionFailure(false)
            followRedirects(false)
            followSslRedirects(false)
            protocols(listOf(Protocol.HTTP_1_1))
        }

    private fun intercept(chain: Interceptor.Chain, pin: OriginSnapshot133?): Response {
        val request = chain.request()
        if (!enabled() || !owns(request.url)) return chain.proceed(request.toServer133())
        // A snapshot tag on the request comes first, then the pin; only then does selection run,
        // which may block or throw.
        val snapshot = request.tag(OriginSnapshot133::class.java) ?: pin ?: selectBlocking()
        val routed = request.newBuilder()
            .url(rewrite(request.url, snapshot))
            .tag(OriginSnapshot133::class.java, snapshot)
            .build()
        return try {
            val response = chain.proceed(routed.toServer133())
            // A 401/403 from the refresh endpoint that is not a valid auth rejection is treated as
            // a failure of the selected origin rather than of the credentials.
            if (routed.url.encodedPath.endsWith("/auth/refresh") && response.code in setOf(401, 403) &&
                !validAuthRejection133(response)
            ) {
                response.close()
                throw IOException("heon_origin_auth_response")
            }
            response
        } catch (e: IOException) {
            // Any IOException, including the auth one above, expires the matching cache so the
            // next selection probes again.
            transportFailed(snapshot); throw e
        }
    }

    // Returns the input unchanged when it cannot be parsed or the rewrite throws.
    fun currentUrl(url: String): String = runCatching { rewrite(url.toHttpUrl(), currentSnapshot()).toString() }.getOrDefault(url)

    // In primary and relay, null means no answer yet; cancel collects probe cancellers and the
    // grace timer's canceller.
    private class Flight(val network: Long) {
        val result = CompletableFuture<OriginSnapshot133>()
        val cancel = ArrayList<() -> Unit>()
        var primary: Boolean? = null
        var relay: Boolean? = null
        var graceScheduled = false
        var graceElapsed = false
    }

    private class RoutingInterceptor(
        val owner: OriginRouting133,
        val pin: OriginSnapshot133?
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response = owner.intercept(chain, pin)
    }

    companion object {
        // Whether the shared router may use the relay origin.
        const val RELAY_ENABLED133 = true
        const val PROBE_PATH133 = "/downloads/heon-route134-probe.bin"
        const val API_PROBE_PATH133 = "/api/app/version"
        const val API_PROBE_MAX_BYTES133 = 16_384L
        const val PROBE_SHA256_133 = "483c4e846d2bff73ce2638f6175fc926935673d2c9d553f5695bcd1099278030"
        const val PROBE_DEADLINE_MS133 = 20_000L
        /**
         * One daemon thread, shared by all instances, runs the grace timers and does not keep the
         * process alive.
         */
        private val timer: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "HEON-origin133").apply { isDaemon = true }
            }
        }

        val shared: OriginRouting133 by lazy {
            OriginRouting133(
                primary = "https://primary.example/".toHttpUrl(),
                relay = "https://relay.example/".toHttpUrl(),
                enabled = { RELAY_ENABLED133 },
                probe = HttpOriginProbe133(
                    sha256 = PROBE_SHA256_133,
                    purpose = OriginProbePurpose133.API_ADMISSION
                )
            )
        }

        /**
         * Because enabled is always false, selection returns primary, URLs pass through unchanged,
         * and this probe is never started.
         */
        val directOnly: OriginRouting133 by lazy {
            OriginRouting133("https://primary.example/".toHttpUrl(), "https://relay.example/".toHttpUrl(), { false }, OriginProbe133 { _, done -> done(false); {} })
        }
    }
}

/**
 * The pool keeps no idle connections for reuse, and redirects, retries, auth, cookies and cache
 * are off, so each probe opens its own connection to its target. A test proxy must be SOCKS.
 */
internal fun originProbeClient133(testProxy133: Proxy? = null): OkHttpClient {
    require(testProxy133 == null || testProxy133.type() == Proxy.Type.SOCKS)
    return OkHttpClient.Builder()
        .dispatcher(
            Dispatcher(
                Executors.newFixedThreadPool(4) { runnable ->
                    Thread(runnable, "HEON-origin-probe133").apply { isDaemon = true }
                },
            ),
        )
        .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
        .protocols(listOf(Protocol.HTTP_1_1))
        .callTimeout(20_000, TimeUnit.MILLISECONDS)
        .connectTimeout(3_500, TimeUnit.MILLISECONDS)
        .readTimeout(20_000, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .cookieJar(CookieJar.NO_COOKIES)
        .cache(null)
        .apply { if (testProxy133 != null) proxy(testProxy133) }
        .addInterceptor { chain -> chain.proceed(chain.request().toServer133()) }
        .build()
}

/** The request sent to the server that [AppConfig.serverUrl] names, if a run names one. */
internal fun Request.toServer133(): Request =
    AppConfig.serverUrl(url).let { if (it == url) this else newBuilder().url(it).build() }

/**
 * The body must be exactly 65,536 bytes and expected must be 64 lowercase hex digits. The digest
 * is formatted the same way before comparing.
 */
internal fun validProbeBody133(body: ByteArray, expected: String): Boolean {
    if (body.size != 64 * 1024 || !expected.matches(Regex("[a-f0-9]{64}"))) return false
    val digest = MessageDigest.getInstance("SHA-256").digest(body)
        .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    return digest == expected
}

/**
 * Any parse or decode exception becomes false. versionCode must be a positive JSON number,
 * versionName a dotted three-part version of at most 64 characters, url a path such as
 * /uploads/app/x.apk, and mandatory a JSON boolean.
 */
internal fun validApiProbeBody133(body: ByteArray): Boolean = runCatching {
    // Accepts only a small, well-formed update manifest.
    if (body.isEmpty() || body.size > 16 * 1024) return@runCatching false
    val root = Json.parseToJsonElement(
        body.decodeToString(throwOnInvalidSequence = true),
    ).jsonObject
    val versionCode = root["versionCode"] as? JsonPrimitive ?: return@runCatching false
    val versionName = root["versionName"] as? JsonPrimitive ?: return@runCatching false
    val downloadUrl = root["url"] as? JsonPrimitive ?: return@runCatching false
    val mandatory = root["mandatory"] as? JsonPrimitive ?: return@runCatching false
    !versionCode.isString && versionCode.intOrNull?.let { it > 0 } == true &&
        versionName.isString && versionName.content.length <= 64 &&
        versionName.content.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")) &&
        downloadUrl.isString && downloadUrl.content.matches(
            Regex("/uploads/app/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk"),
        ) &&
        !mandatory.isString && mandatory.booleanOrNull != null
}.getOrDefault(false)

/**
 * Valid only for a JSON body whose statusCode is a number equal to the HTTP code and whose message
 * is a string. For example, a 401 with statusCode "401" as a string fails. peekBody leaves the
 * body readable for the caller.
 */
internal fun validAuthRejection133(response: Response): Boolean = runCatching {
    if (response.body.contentType()?.subtype != "json") return@runCatching false
    val root = Json.parseToJsonElement(response.peekBody(4096).string()).jsonObject
    val status = root["statusCode"] as? JsonPrimitive ?: return@runCatching false
    if (status.isString || status.intOrNull != response.code) return@runCatching false
    (root["message"] as? JsonPrimitive)?.isString == true
}.getOrDefault(false)
