/*
 * Queues received chat photos and voice notes for background download into the media caches, then
 * runs those downloads. The enqueue methods filter messages by kind, size, sender and URL and add
 * entries to a bounded FIFO keyed by owner and URL. pumpLocked starts at most MAX_CONCURRENT jobs,
 * and each job runs download through the fetcher and the cache store. One lock guards the queue,
 * active jobs, attempt counters and retired epochs. A conflated wake channel, nudged by settings,
 * auth, hidden-content and network changes, reloads policy and network, prunes entries and pumps
 * again.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import coil3.SingletonImageLoader
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import ru.garsario.garsario.core.api.AuthHeaderInterceptor
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.storage.MediaAutoDownloadSettings090
import ru.garsario.garsario.core.storage.MediaKind090
import ru.garsario.garsario.core.storage.MediaNetwork090
import ru.garsario.garsario.core.storage.NetworkPolicy090
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent

/**
 * The authenticated user together with the current token epoch, or null when
 * no user is signed in or no access token is present.
 */
internal fun captureMediaOwner090(
    tokens: TokenStorage,
    auth: AuthRepository,
): AutoMediaOwner090? = synchronized(tokens) {
    // Auth state and the token snapshot are read under the tokens monitor, the same object the
    // injected constructor's owner fence locks, so both come from one consistent moment.
    val state = auth.state.value
    // A missing or blank user id returns null before the token snapshot is read.
    val id = state.user?.id?.takeUnless(String::isBlank) ?: return@synchronized null
    val snapshot = tokens.snapshot()
    // Both an Authenticated status and an access token are required; the epoch goes into the
    // owner, so an owner captured under a different epoch never equals the current one.
    if (state.status == AuthStatus.Authenticated && snapshot.access != null) {
        AutoMediaOwner090(id, snapshot.epoch)
    } else {
        null
    }
}

/**
 * Returns the normalized URL when [raw] points under `/uploads/` on exactly
 * the scheme, host and port of [origin], otherwise null.
 */
fun trustedMediaUrl090(
    raw: String,
    origin: HttpUrl = "https://media.example".toHttpUrl(),
): String? {
    // Only paths starting with "/uploads/" are resolved against origin; anything else must parse
    // as a full HTTP URL, so "uploads/a.jpg" without the leading slash yields null.
    val url = if (raw.startsWith("/uploads/")) origin.resolve(raw) else raw.toHttpUrlOrNull()
    // pathSegments are decoded, so an encoded "%2F" or "%5C" inside a segment is still caught. A
    // URL naming another port, such as ":8443" against a default-port origin, fails the port
    // check.
    if (url == null ||
        url.scheme != origin.scheme ||
        url.host != origin.host ||
        url.port != origin.port ||
        url.username.isNotEmpty() ||
        url.password.isNotEmpty() ||
        url.fragment != null ||
        !url.encodedPath.startsWith("/uploads/") ||
        url.pathSegments.any { it == ".." || '\\' in it || '/' in it }
    ) return null
    // The canonical HttpUrl string is what callers use as the queue key and the cache key.
    return url.toString()
}

/** A VPN without Wi-Fi or cellular transport underneath stays unclassified. */
fun classifyMediaNetwork090(active: MediaLink090, vpn: Boolean): MediaNetwork090? {
    // Example: vpn=true with neither Wi-Fi nor cellular returns null even when the link is
    // metered.
    if (vpn && !active.wifi && !active.cellular) return null
    // Order matters: roaming beats everything, then metered or cellular means Mobile, so a metered
    // Wi-Fi link is classed as Mobile, not Wifi.
    return when {
        active.roaming -> MediaNetwork090.Roaming
        active.metered || active.cellular -> MediaNetwork090.Mobile
        active.wifi -> MediaNetwork090.Wifi
        else -> null
    }
}

/**
 * Any RuntimeException, including the missing-service case, becomes null, which pumpLocked treats
 * as no network and so starts nothing.
 */
internal fun currentMediaNetwork090(context: Context): MediaNetwork090? = try {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: throw IllegalStateException("no connectivity service")
    val network = manager.activeNetwork
    val capabilities = network?.let(manager::getNetworkCapabilities)
    // A default network that lacks the internet capability also counts as none.
    if (capabilities == null ||
        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    ) null else classifyMediaNetwork090(
        currentMediaNetwork090Link(capabilities),
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
    )
} catch (e: RuntimeException) {
    null
}

/**
 * Roaming and metered are inferred from the absence of the NOT_ROAMING and NOT_METERED
 * capabilities.
 */
private fun currentMediaNetwork090Link(capabilities: NetworkCapabilities): MediaLink090 =
    MediaLink090(
        wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
        cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
        roaming = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING),
        metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
    )

/** Emits once on start and again on every change of the default network. */
internal fun mediaNetworkChanges090(context: Context): Flow<Unit> = callbackFlow {
    // A null manager leaves only the initial signal.
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { trySend(Unit) }
        override fun onLost(network: Network) { trySend(Unit) }
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            trySend(Unit)
        }
    }
    // registered stays false when the manager is null or registration throws, so awaitClose skips
    // unregistering.
    var registered = false
    try {
        manager?.registerDefaultNetworkCallback(callback)
        registered = manager != null
    } catch (e: RuntimeException) {
        // Without a callback only the initial signal is emitted.
    }
    // Sent after registration so collectors refresh once even if no callback ever fires.
    trySend(Unit)
    // Runs when the collector cancels and releases the callback it registered.
    awaitClose {
        if (registered && manager != null) {
            try {
                manager.unregisterNetworkCallback(callback)
            } catch (e: RuntimeException) {
                // Already unregistered or the service is gone.
            }
        }
    }
}

/**
 * The primary constructor takes every dependency as a function so it can be driven without
 * Android. The injected constructor wires the owner from captureMediaOwner090, and a fence that
 * runs an action only while the same owner is still current under the tokens lock. It also wires
 * settings-backed policy, the live network, trustedMediaUrl090, and an HTTP fetcher with an
 * auth-header client only for metadata. The cache store sits over the player cache and Coil's disk
 * cache, changes merge settings, auth, hidden keys and network, and reported messages are
 * excluded.
 */
@Singleton class AutoMediaDownloads090 internal constructor(private val scope: CoroutineScope, private val currentOwner: () -> AutoMediaOwner090?, private val ownerFence: (AutoMediaOwner090, () -> Unit) -> Boolean, private val policySnapshot: suspend () -> MediaAutoDownloadSettings090, private val currentPolicy: () -> MediaAutoDownloadSettings090, private val networkNow: () -> MediaNetwork090?, private val resolve: (String) -> String?, private val fetcher: AutoMediaFetcher090, private val cache: AutoMediaCache090, private val elapsed: () -> Long = ElapsedRealtimeFunction, private val changes: Flow<Unit> = emptyFlow(), private val messageAllowed123: (ChatMessage) -> Boolean = { true }) { @Inject constructor(@ApplicationContext context: Context, tokens: TokenStorage, auth: AuthRepository, settings: LocalSettings, player: ChatPlayerCache, @Named("bare") http: OkHttpClient, scope: CoroutineScope, hidden: ReportedContent) : this(scope, { captureMediaOwner090(tokens, auth) }, { owner, action -> synchronized(tokens) { if (captureMediaOwner090(tokens, auth) != owner) false else { action(); true } } }, { settings.mediaAutoDownload.first() }, { settings.mediaAutoDownload.value }, { currentMediaNetwork090(context) }, ::trustedMediaUrl090, AutoMediaHttp090(http, File(context.cacheDir, "auto_media090"), metadataHttp = http.newBuilder().addInterceptor(AuthHeaderInterceptor(tokens)).build()), AutoMediaCacheStore090(player) { SingletonImageLoader.get(context).diskCache }, changes = merge(settings.mediaAutoDownload.map {}, auth.state.map {}, hidden.keys.map {}, mediaNetworkChanges090(context)), messageAllowed123 = { !hidden.isHidden(ReportTargetType.Message, it.id) })

// Bytes reserved by downloads and size lookups in the current window; only resetWindowLocked
// brings it back to zero.
private var reservedBytes = 0L
// queue holds waiting entries in order, active maps a key to its running job, and pending holds
// keys that are queued or active so the same owner and URL is never queued twice.
private val queue = ArrayDeque<Entry>(); private val active = mutableMapOf<Key, Pair<Entry, Job>>(); private val pending = mutableSetOf<Key>()
private val lock = Any()
// Attempt maps count tries per key within the window. retired keeps at most eight epochs and
// revokedMessages holds epoch and message pairs. wake is conflated so many nudges collapse into
// one pass.
private val attempts = mutableMapOf<Key, Int>(); private val metadataAttempts123 = mutableMapOf<Key, Int>(); private val retired = mutableSetOf<Long>(); private val revokedMessages = mutableSetOf<Pair<Long, String>>(); private val wake = Channel<Unit>(Channel.CONFLATED); private var windowStarted = elapsed()
private val _state = MutableStateFlow(AutoMediaDownloadState090()); val state = _state.asStateFlow()
// A fixed default that is replaced once the first settings snapshot loads.
private val _policy = MutableStateFlow(MediaAutoDownloadSettings090(NetworkPolicy090(false), NetworkPolicy090(false), NetworkPolicy090(false))); val policy = _policy.asStateFlow()
private val _network = MutableStateFlow<MediaNetwork090?>(null); val network = _network.asStateFlow()
// Bumped after each successful store so observers can reload cached media.
private val _cacheRevision = MutableStateFlow(0L); val cacheRevision = _cacheRevision.asStateFlow()
// pumpLocked starts nothing until this is true.
private val _ready = MutableStateFlow(false); val ready = _ready.asStateFlow()

init {
    // Change signals only nudge wake; the real work runs one pass at a time in the loop below.
    scope.launch { changes.collect { refreshAdmission() } }
    scope.launch {
        // If the first snapshot fails, ready stays false and the loop never starts, so nothing
        // downloads in this scope; cancellation is rethrown.
        try { _policy.value = policySnapshot() } catch (cancel: CancellationException) { throw cancel } catch (error: Exception) { return@launch }
        _ready.value = true
        // Triggers a first pass, since change signals may have arrived before ready.
        refreshAdmission()
        for (nudge in wake) {
            // A failed reload clears the network, which pauses pumpLocked until a later pass
            // succeeds.
            try { _policy.value = policySnapshot() } catch (cancel: CancellationException) { throw cancel } catch (error: Exception) { _network.value = null; continue }
            _network.value = networkNow()
            // prune runs outside the lock because it calls owner and visibility callbacks.
            prune()
            synchronized(lock) { pumpLocked() }
        }
    }
}

// True only for image or audio attachments of a current, non-retired owner, with a URL that
// resolve accepts and a size the current policy allows on the current network.
fun previewRequestAllowed(attachment: Attachment): Boolean {
    val kind = when (attachment.kind) { "image" -> MediaKind090.Photo; "audio" -> MediaKind090.Voice; else -> return false }
    val owner = currentOwner() ?: return false
    if (synchronized(lock) { retired.contains(owner.epoch) } || resolve(attachment.url) == null) return false
    return policy.value.eligible(network.value, kind, attachment.size)
}

internal fun retireCurrentOwner090() { currentOwner()?.let { cancelRetired(it.epoch) } }

// trySend on a conflated channel never suspends.
fun refreshAdmission() { wake.trySend(Unit) }

// Entries stay valid only while that same owner is current.
fun enqueueRecent(messages: List<ChatMessage>): Int { val owner = currentOwner() ?: return 0; return enqueue(messages, owner) { currentOwner() == owner } }

fun offer(messages: List<ChatMessage>): Int = enqueueRecent(messages)

fun enqueueReceived(messages: List<ChatMessage>, originalEpoch: Long, stillOwned: () -> Boolean): Int {
    // An epoch mismatch returns 0, so messages loaded under another token are not queued for the
    // new owner.
    val owner = currentOwner()?.takeIf { it.epoch == originalEpoch } ?: return 0
    return enqueue(messages, owner) { stillOwned() }
}

// stillVisible is checked at enqueue and again through the entry by allowed and prune.
fun enqueueVisible(messages: List<ChatMessage>, originalEpoch: Long, stillVisible: (ChatMessage) -> Boolean): Int {
    val owner = currentOwner()?.takeIf { it.epoch == originalEpoch } ?: return 0
    return enqueue(messages, owner, stillVisible)
}

fun cancelMessages(messageIds: Set<String>, originalEpoch: Long) {
    if (messageIds.isEmpty()) return
    val matched = synchronized(lock) {
        // Remembered so later enqueues of these ids under this epoch are refused.
        messageIds.forEach { revokedMessages += originalEpoch to it }
        // mutableSetOf keeps insertion order, so the oldest pairs are dropped first.
        while (revokedMessages.size > MAX_ATTEMPT_KEYS) revokedMessages.remove(revokedMessages.first())
        (queue.toList() + active.values.map { it.first }).filter {
            it.key.owner.epoch == originalEpoch && it.messageId in messageIds
        }
    }
    val owner = currentOwner()?.takeIf { it.epoch == originalEpoch }
    // Flags go through ownerFence when the owner is still current, so they are set under the
    // tokens lock; every matched entry ends up revoked either way.
    if (owner == null || ownerFence(owner) {
            matched.forEach { it.revoked = true }
        } != true) matched.forEach { it.revoked = true }
    val cancelledJobs = synchronized(lock) {
        // Revoked queued entries leave both queue and pending; running jobs are cancelled outside
        // the lock, and revoked blocks their requeue.
        queue.filter { it.revoked }.forEach { pending -= it.key }; queue.removeAll { it.revoked }
        publishCountsLocked()
        active.values.filter { it.first.revoked }.map { it.second }
    }
    cancelledJobs.forEach { it.cancel() }; refreshAdmission()
}

private fun enqueue(messages: List<ChatMessage>, owner: AutoMediaOwner090, stillVisible: (ChatMessage) -> Boolean): Int {
    if (currentOwner() != owner) return 0
    var accepted = 0
    // A call looks at no more than 40 messages and 4 attachments per message.
    messages.take(40).forEach { message ->
        if (message.isLocal || message.senderId.isBlank()) return@forEach
        if (!stillVisible(message)) return@forEach
        if (!messageAllowed123(message)) return@forEach
        message.attachments.take(4).forEach attachment@{ attachment ->
            val kind = when (attachment.kind) { "image" -> MediaKind090.Photo; "audio" -> MediaKind090.Voice; else -> return@attachment }
            // For the owner's own messages only voice notes are queued; own photos are skipped.
            if (message.senderId == owner.id && kind != MediaKind090.Voice) return@attachment
            // Voice notes without a known size are queued with 0 bytes and sized before download.
            val bytes = attachment.size?.takeIf { it in 1L..52_428_800L }
                ?: if (kind == MediaKind090.Voice && attachment.size == null) 0L else return@attachment
            // Example: size 52_428_800 passes, while 52_428_801, 0, or a null-sized photo is
            // skipped.
            val url = resolve(attachment.url) ?: return@attachment
            // The entry's check re-runs visibility and hidden state, so later changes drop it.
            val entry = Entry(Key(owner, url), message.id, kind, bytes) { stillVisible(message) && messageAllowed123(message) }
            synchronized(lock) {
                // Deduplication is per owner and URL, so one URL shared by two messages is queued
                // once.
                if (owner.epoch in retired || owner.epoch to message.id in revokedMessages || entry.key in pending) return@attachment
                resetWindowLocked()
                // A full queue of 32, or an attempt table full of other keys, counts as dropped.
                if (queue.size >= MAX_QUEUE || attempts.size >= MAX_ATTEMPT_KEYS && entry.key !in attempts) {
                    _state.value = _state.value.copy(dropped = _state.value.dropped + 1); return@attachment
                }
                // Keys that used up their tries in this window are skipped without counting as
                // dropped.
                if ((attempts[entry.key] ?: 0) >= MAX_ATTEMPTS || bytes == 0L && (metadataAttempts123[entry.key] ?: 0) >= MAX_ATTEMPTS) return@attachment
                // Pumping while holding the lock may start the job at once.
                queue.addLast(entry); pending += entry.key; accepted++; pumpLocked()
            }
        }
    }
    refreshAdmission(); return accepted
}

// Cancels every queued and running entry of that epoch and bars future ones.
internal fun cancelRetired(epoch: Long) {
    synchronized(lock) {
        retired += epoch
        // Keeps at most eight retired epochs, dropping the oldest.
        while (retired.size > 8) retired.remove(retired.first())
        queue.filter { it.key.owner.epoch == epoch }.forEach { pending -= it.key }
        queue.removeAll { it.key.owner.epoch == epoch }
        // Cancelled jobs see the retired epoch in their completion handler and are not requeued.
        active.values.filter { it.first.key.owner.epoch == epoch }.map { it.second }.forEach { it.cancel() }
        publishCountsLocked()
    }
    refreshAdmission()
}

// Checks both the given snapshot and the live policy, each against a fresh networkNow result.
private fun allowed(entry: Entry, policy: MediaAutoDownloadSettings090 = _policy.value): Boolean {
    val owner = entry.key.owner
    return !entry.revoked && currentOwner() == owner && entry.stillOwned() && synchronized(lock) { owner.epoch !in retired } &&
        policy.eligible123(entry, networkNow()) && currentPolicy().eligible123(entry, networkNow())
}

// A voice note of unknown size counts as 1 byte, so it passes size limits until
// resolveVoiceSize123 fills in the real size.
private fun MediaAutoDownloadSettings090.eligible123(entry: Entry, network: MediaNetwork090?) =
    eligible(network, entry.kind, if (entry.bytes == 0L && entry.kind == MediaKind090.Voice) 1L else entry.bytes)

private fun prune() {
    // Owner and visibility checks on this snapshot run outside the lock.
    val snapshot = synchronized(lock) { queue.toList() + active.values.map { it.first } }
    val denied = snapshot.filterNot { entry ->
        !entry.revoked && currentOwner() == entry.key.owner && entry.stillOwned() && synchronized(lock) { entry.key.owner.epoch !in retired }
    }.map { it.key }.toSet()
    synchronized(lock) {
        queue.filter { it.key in denied }.forEach { pending -= it.key }; queue.removeAll { it.key in denied }
        // Policy is checked only for running entries; ineligible queued ones stay and pumpLocked
        // skips them.
        active.values.filterNot { it.first.key !in denied && policy.value.eligible123(it.first, network.value) }.map { it.second }.forEach { it.cancel() }
        publishCountsLocked()
    }
}

// Caller must hold lock. Taking the first eligible entry, not the head, means an oversized photo
// on mobile does not block smaller ones behind it.
private fun pumpLocked() {
    while (scope.isActive && ready.value && network.value != null && active.size < MAX_CONCURRENT && queue.isNotEmpty()) {
        val entry = queue.firstOrNull { policy.value.eligible123(it, network.value) } ?: break
        // A lazy start registers the job in active and attaches the handler before it can run.
        queue.remove(entry); entry.waitForAdmission = false; val job = scope.launch(start = CoroutineStart.LAZY) {
            // Cancellation marks the entry for requeue; any other exception counts as failed.
            try { download(entry) } catch (cancel: CancellationException) { entry.waitForAdmission = true } catch (error: Exception) { synchronized(lock) { _state.value = _state.value.copy(failed = _state.value.failed + 1) } }
        }
        active[entry.key] = entry to job
        job.invokeOnCompletion {
            synchronized(lock) {
                active.remove(entry.key)
                // Entries that stopped waiting for admission or became ineligible are requeued at
                // the tail unless revoked, retired or the queue is full. Otherwise the key leaves
                // pending and can be enqueued again.
                val requeue = !entry.revoked && entry.key.owner.epoch !in retired && scope.isActive && (entry.waitForAdmission || !policy.value.eligible123(entry, network.value)) && queue.size < MAX_QUEUE
                if (requeue) queue.addLast(entry) else pending -= entry.key
                // A slot freed for good pumps at once; a requeued entry waits for the wake pass.
                if (!requeue) pumpLocked(); publishCountsLocked()
            }
            refreshAdmission()
        }
        job.start()
    }
    publishCountsLocked()
}

private suspend fun download(entry: Entry) {
    val policySnapshot = policySnapshot()
    if (!allowed(entry, policySnapshot)) { entry.waitForAdmission = true; return }
    // An unknown-size voice note must get its size first, or the job ends here.
    if (entry.bytes == 0L && !resolveVoiceSize123(entry)) return
    // Already cached at the expected size: counted as completed, counters reset, no bytes
    // reserved.
    if (cache.contains(entry.kind, entry.key.url, entry.bytes)) {
        synchronized(lock) { attempts[entry.key] = 0; if (metadataAttempts123.containsKey(entry.key)) metadataAttempts123[entry.key] = 0; _state.value = _state.value.copy(completed = _state.value.completed + 1) }; return
    }
    // At most two tries; the first reuses the snapshot above and the retry reloads it.
    repeat(MAX_ATTEMPTS) { attempt ->
        currentCoroutineContext().ensureActive(); val attemptPolicy = if (attempt == 0) policySnapshot else this.policySnapshot()
        if (!allowed(entry, attemptPolicy)) { entry.waitForAdmission = true; return }
        if (!synchronized(lock) {
                resetWindowLocked(); val value = attempts[entry.key] ?: 0
                // Budget is 64 MiB per window. Example: with 60 MiB reserved, a 5 MiB file needs
                // reserved at most 64−5=59 MiB, so it is refused. The still-eligible entry is then
                // dropped from pending, not requeued.
                if (value >= MAX_ATTEMPTS || reservedBytes > WINDOW_BYTES - entry.bytes || attempts.size >= MAX_ATTEMPT_KEYS && entry.key !in attempts) false else {
                    attempts[entry.key] = value + 1; reservedBytes += entry.bytes; true
                }
            }) return
        var temp: File? = null
        try {
            val job = currentCoroutineContext().job
            // cap and expected are both the known size, and the callback lets the fetcher stop
            // once the job or entry is no longer allowed.
            temp = fetcher.fetch(entry.key.url, entry.bytes, entry.bytes) { job.isActive && allowed(entry) }
            currentCoroutineContext().ensureActive()
            // Rethrown below, so the job's cancellation handler marks it for requeue unless it is
            // revoked or retired.
            if (!allowed(entry)) throw CancellationException("retired_media_owner")
            val owner = entry.key.owner
            // The store's commit runs only while the job is active, the entry is allowed and the
            // same owner holds the tokens lock; a revoke that raced in aborts it with
            // cancellation.
            val fence = { action: () -> Unit -> job.isActive && allowed(entry) && ownerFence(owner) { if (!job.isActive || entry.revoked || !entry.stillOwned()) throw CancellationException("revoked_media"); action() } }
            cache.store(entry.kind, entry.key.url, temp, fence)
            // If ownership was lost during the store, completion is not counted and the revision
            // is not bumped.
            if (currentOwner() != entry.key.owner || !entry.stillOwned()) return
            _cacheRevision.update { it + 1 }; synchronized(lock) { attempts[entry.key] = 0; if (metadataAttempts123.containsKey(entry.key)) metadataAttempts123[entry.key] = 0; _state.value = _state.value.copy(completed = _state.value.completed + 1) }; return
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (io: IOException) {
            // An IOException is retried once after one second unless it is NonRetryableMedia090 or
            // the last try; other exceptions fail at once.
            if (attempt == MAX_ATTEMPTS - 1 || io is ru.garsario.garsario.feature.chats.ui.media.cache.NonRetryableMedia090) { synchronized(lock) { _state.value = _state.value.copy(failed = _state.value.failed + 1) }; return } else delay(1_000)
        } catch (error: Exception) { synchronized(lock) { _state.value = _state.value.copy(failed = _state.value.failed + 1) }; return
        } finally { temp?.let { withContext(NonCancellable + Dispatchers.IO) { deleteTempFile090(it) } } }
    }
}

// Each lookup reserves HEAD_RESERVATION123 bytes from the window budget; returns true only when
// the size is set and the entry is still allowed at that size.
private suspend fun resolveVoiceSize123(entry: Entry): Boolean {
    repeat(MAX_ATTEMPTS) { attempt ->
        val policy = policySnapshot(); if (!allowed(entry, policy)) { entry.waitForAdmission = true; return false }
        // No network returns false without counting a failure.
        val network = networkNow() ?: return false; val limit = policy.policy(network).maxBytes
        if (!synchronized(lock) {
                resetWindowLocked(); val value = metadataAttempts123[entry.key] ?: 0
                if (value >= MAX_ATTEMPTS || reservedBytes > WINDOW_BYTES - HEAD_RESERVATION123 || metadataAttempts123.size >= MAX_ATTEMPT_KEYS && entry.key !in metadataAttempts123) false else {
                    metadataAttempts123[entry.key] = value + 1; reservedBytes += HEAD_RESERVATION123; true
                }
            }) return false
        try {
            val job = currentCoroutineContext().job; val size = fetcher.voiceSize123(entry.key.url, limit, entry.key.owner.epoch) { job.isActive && allowed(entry) }
            currentCoroutineContext().ensureActive(); if (!allowed(entry)) throw CancellationException("retired_media_metadata")
            // Example: with a 10 MiB limit, a 12 MiB voice note fails as unknown_voice_length and
            // is not retried.
            if (size != null && size in 1..limit) { entry.bytes = size; if (allowed(entry)) return true; entry.waitForAdmission = true; return false }
            throw ru.garsario.garsario.feature.chats.ui.media.cache.NonRetryableMedia090("unknown_voice_length")
        } catch (cancel: CancellationException) { throw cancel } catch (io: IOException) {
            if (io is ru.garsario.garsario.feature.chats.ui.media.cache.NonRetryableMedia090 || attempt == MAX_ATTEMPTS - 1) { synchronized(lock) { _state.value = _state.value.copy(failed = _state.value.failed + 1) }; return false }; delay(1_000)
        }
    }
    return false
}

// Both attempt tables and the byte budget reset together once WINDOW_MS has passed on the elapsed
// clock.
private fun resetWindowLocked() { if (elapsed() - windowStarted >= WINDOW_MS) { attempts.clear(); metadataAttempts123.clear(); reservedBytes = 0; windowStarted = elapsed() } }
private fun publishCountsLocked() { _state.value = _state.value.copy(queued = queue.size, active = active.size) }

// Keys compare owner id, epoch and URL. Volatile fields are written by jobs and read under the
// lock, and bytes stays mutable for voice sizes found later.
private data class Key(val owner: AutoMediaOwner090, val url: String); private data class Entry(val key: Key, val messageId: String, val kind: MediaKind090, @Volatile var bytes: Long, val stillOwned: () -> Boolean) { @Volatile var revoked = false; @Volatile var waitForAdmission = false }
// HEAD_RESERVATION123 is 256 KiB, WINDOW_BYTES 64 MiB and WINDOW_MS ten minutes.
internal companion object { const val HEAD_RESERVATION123 = 262_144L; const val MAX_ATTEMPTS = 2; const val MAX_ATTEMPT_KEYS = 256; const val MAX_CONCURRENT = 2; const val MAX_QUEUE = 32; const val WINDOW_BYTES = 67_108_864L; const val WINDOW_MS = 600_000L }
}

/** Removes a download's temporary file; a file already gone counts as removed. */
private fun deleteTempFile090(file: java.io.File): Boolean = file.delete() || !file.exists()
