/*
 * Keeps a small on-disk journal for one owner's pending installation push registration and paces
 * when it may be sent. reserve() records a new body when the provider revision rises and the
 * content fingerprint changes, bumping the sequence and setting the earliest send time.
 * foreground() later sends that pending body once the mode is ready and its timers have passed,
 * counts attempts in a one-day window, and folds the server's result back into the journal;
 * accepted() then exposes the matching acknowledgement. All journal access goes through one
 * process-wide lock, and a shared in-flight set keyed by the journal path stops a second send from
 * starting while one is outstanding.
 */
package ru.garsario.garsario.core.update

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The enabled provider defaults to false, so reserve and foreground return OFF and accepted
 * returns null unless a provider is supplied; now and jitter can be replaced to control timing and
 * backoff.
 */
internal class InstallationPushJournal077(
    context: Context,
    private val enabled: () -> Boolean = { false },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val jitter: () -> Double = { Math.random() }
) {
    enum class Outcome { OFF, STALE, QUEUED, NOT_DUE, ACCEPTED, WAIT, RETRY }

    // owner holds the SHA-256 hex of the session owner key, and incarnation is random for each
    // fresh state so owns() can tell when the journal was replaced during a send.
    @Serializable
    private data class State(
        val owner: String,
        val incarnation: String = UUID.randomUUID().toString(),
        val sequence: Long = 0,
        val revision: Long = 0,
        val fingerprint: String? = null,
        val pending: InstallationPushBody077? = null,
        val ack: InstallationPushAck077? = null,
        val attempts: Int = 0,
        val windowStart: Long = 0,
        val notBefore: Long = 0,
        val quotaNotBefore: Long = 0,
        val reservedAt: Long = 0,
        val mode: String = "ready",
        val suspendedAt: Long = 0,
        val config: String
    )

    // Android excludes noBackupFilesDir from automatic backup, so a restored device starts without
    // this journal.
    private val root = File(context.noBackupFilesDir, "installation077")
    private val file = AtomicFile(File(root, "push-generation.json"))

    suspend fun reserve(
        context: () -> InstallationPushContext077?,
        config: String,
        current: () -> Boolean,
        messageSound: String? = null
    ): Outcome = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext Outcome.OFF
        if (!current()) return@withContext Outcome.STALE
        /**
         * A missing or invalid context counts as STALE rather than OFF.
         */
        val ready = context()?.takeIf { it.valid() } ?: return@withContext Outcome.STALE
        val owner = hash(ready.session.ownerKey)
        val body = InstallationPushBody077(ready.installationId, 1L, UUID.randomUUID().toString(), ready.providerToken, messageSound)
        // The fingerprint leaves out the per-registration fields so only real content changes count.
        val fingerprintWire = body.wire()
            .filterNot { setOf("registrationId", "registrationSequence").contains(it.key) }
        val fingerprint = hash(fingerprintWire.toString())
        /**
         * enabled and current are checked again under the lock because they may have changed since
         * the unlocked checks.
         */
        synchronized(lock) {
            if (!enabled() || !current()) return@synchronized Outcome.STALE
            // A journal for a different owner is ignored and replaced in memory by fresh state
            // with sequence 0; it reaches disk only if the reservation is queued.
            val old = read()?.takeIf { it.owner == owner } ?: State(owner, config = config)
            if (old.mode == "stream_terminal") return@synchronized Outcome.WAIT
            // The same revision and content is NOT_DUE, while a revision that has not risen but
            // has different content is STALE.
            if (old.revision == ready.providerRevision && old.fingerprint == fingerprint) return@synchronized Outcome.NOT_DUE
            if (ready.providerRevision <= old.revision) return@synchronized Outcome.STALE
            if (old.sequence >= MAX_SEQUENCE) error("push_sequence_exhausted")
            val at = now().coerceAtLeast(0)
            val next = old.sequence + 1
            // The first reservation is due at once, and later ones wait 30 s after the previous
            // one: reservedAt 1_000_000 and at 1_010_000 give due 1_030_000, unless quotaNotBefore
            // is later.
            val due = maxOf(old.quotaNotBefore, if (old.sequence == 0L) at else add(old.reservedAt, DEBOUNCE))
            // auth_wait survives a new reservation, suspend survives only when config is
            // unchanged, and operation_terminal returns to ready; the attempt count and window
            // restart.
            val state = old.copy(sequence = next, revision = ready.providerRevision, fingerprint = fingerprint, pending = body.copy(registrationSequence = next), attempts = 0, windowStart = at, notBefore = maxOf(at, due), reservedAt = at, mode = if (old.mode == "auth_wait") "auth_wait" else if (old.mode == "suspend" && old.config == config) "suspend" else "ready", config = config)
            if (enabled() && current()) { write(state); Outcome.QUEUED } else Outcome.STALE
        }
    }

    suspend fun foreground(context: () -> InstallationPushContext077?, config: String, current: () -> Boolean, launch: Boolean = false, authConfirmed: Boolean = false, send: suspend (InstallationPushContext077, InstallationPushBody077, isCurrent: () -> Boolean) -> InstallationPushResponse077): Outcome = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext Outcome.OFF
        if (!current()) return@withContext Outcome.STALE
        val ready = context()?.takeIf { it.valid() } ?: return@withContext Outcome.STALE
        val owner = hash(ready.session.ownerKey)
        val state = synchronized(lock) {
            if (!enabled() || !current()) return@synchronized null
            val old = read()?.takeIf { it.owner == owner } ?: return@synchronized null
            val pending = old.pending
            // A pending body that no longer matches the context's revision, token or installation
            // is not sent, and the result is NOT_DUE.
            if (pending == null || old.revision != ready.providerRevision || pending.fcmToken != ready.providerToken || pending.installationId != ready.installationId) return@synchronized null
            val at = now().coerceAtLeast(0)
            val awakened = if (old.mode == "auth_wait" && authConfirmed) old.copy(mode = "ready") else old
            // A suspension is lifted when config changes or, on launch, once a day has passed
            // since suspendedAt.
            val changed = if (awakened.mode == "suspend" && (awakened.config != config || (launch && elapsed(at, awakened.suspendedAt, DAY)))) awakened.copy(mode = "ready", config = config) else awakened
            // Mode changes from the two lines above are still saved when nothing is sent.
            if (changed.mode != "ready" || at < changed.notBefore || at < changed.quotaNotBefore || inFlight.contains(file.baseFile.absolutePath)) { write(changed); return@synchronized null }
            val reset = if (elapsed(at, changed.windowStart, DAY)) changed.copy(attempts = 0, windowStart = at) else changed
            // At most 4 attempts per window, which matches the 0..4 range that read() enforces.
            if (reset.attempts >= 4) return@synchronized null
            // The attempt and its next time are written before sending, so a crash during the send
            // still counts. For example, attempt 1 with jitter 0.5 gives 900_000 + 45_000 ms.
            reset.copy(attempts = reset.attempts + 1, notBefore = maxOf(reset.quotaNotBefore, add(at, backoff(reset.attempts + 1))))
                .also { if (enabled() && current()) { write(it); inFlight.add(file.baseFile.absolutePath) } else return@synchronized null }
        } ?: return@withContext Outcome.NOT_DUE
        try {
            // Ownership is checked again before sending, because another caller may have reserved
            // or replaced the journal after the lock was released.
            if (!owns(current, context, ready, state)) return@withContext Outcome.STALE
            // Cancellation is rethrown so the coroutine stops, and any other exception becomes a
            // RETRY response.
            val response = try { send(ready, state.pending!!) { owns(current, context, ready, state) } } catch (e: CancellationException) { throw e } catch (_: Exception) { InstallationPushResponse077(InstallationPushResult077.RETRY) }
            synchronized(lock) {
                // owns() takes the same lock again, which works because JVM monitors are
                // reentrant.
                if (!owns(current, context, ready, state)) return@synchronized Outcome.STALE
                // The journal is read again, since owns() only compares owner, incarnation and
                // pending, and other fields may have changed during the send.
                var next = read()!!
                val at = now().coerceAtLeast(0)
                var outcome = when (response.result) {
                    InstallationPushResult077.ACCEPTED -> {
                        val ack = response.ack
                        // An ack whose registrationId, sequence or sound value does not match is
                        // treated as RETRY and keeps the pending body.
                        if (ack == null || ack.registrationId != state.pending!!.registrationId || ack.sequence != state.sequence || ack.messageSound !in setOf("default", "silent", "msg_received.caf")) Outcome.RETRY
                        else { next = next.copy(pending = null, ack = ack, mode = "ready"); Outcome.ACCEPTED }
                    }
                    InstallationPushResult077.AUTH_WAIT -> { next = next.copy(mode = "auth_wait"); Outcome.WAIT }
                    InstallationPushResult077.SUSPEND -> { next = next.copy(mode = "suspend", suspendedAt = at); Outcome.WAIT }
                    InstallationPushResult077.OPERATION_TERMINAL -> { next = next.copy(pending = null, mode = "operation_terminal"); Outcome.WAIT }
                    InstallationPushResult077.STREAM_TERMINAL -> { next = next.copy(pending = null, mode = "stream_terminal"); Outcome.WAIT }
                    InstallationPushResult077.RETRY -> {
                        // Seconds become milliseconds and are capped before the multiply so it
                        // cannot overflow. With 120 s, both notBefore and quotaNotBefore move to
                        // at least at + 120_000.
                        response.retryAfterSeconds?.let { s -> val wait = add(at, if (s > Long.MAX_VALUE / 1_000) Long.MAX_VALUE else s.coerceAtLeast(0) * 1_000); next = next.copy(notBefore = maxOf(next.notBefore, wait), quotaNotBefore = maxOf(next.quotaNotBefore, wait)) }
                        Outcome.RETRY
                    }
                    // OFF and STALE results leave the journal as it was, apart from the
                    // attempt-limit rule below.
                    InstallationPushResult077.OFF, InstallationPushResult077.STALE -> Outcome.STALE
                }
                // Once the window's attempts are used up, hold the pending body until the window ends.
                if (next.attempts >= 4 && next.pending != null) next = next.copy(notBefore = maxOf(next.notBefore, add(next.windowStart, DAY)))
                // If the journal was disabled or superseded during the send, nothing is written
                // and the caller sees STALE.
                if (enabled() && current()) write(next) else outcome = Outcome.STALE
                outcome
            }
        } finally {
            // The in-flight mark is cleared even when the send throws or is cancelled, so later
            // foreground calls are not blocked.
            synchronized(lock) { inFlight.remove(file.baseFile.absolutePath) }
        }
    }

    // Returns the ack only when mode is ready, no body is pending, and the ack's sequence equals
    // the current sequence, which means the latest reservation was acknowledged.
    suspend fun accepted(ownerKey: () -> String, current: () -> Boolean): InstallationPushAck077? = withContext(Dispatchers.IO) {
        if (!enabled() || !current()) return@withContext null
        val owner = hash(ownerKey())
        synchronized(lock) {
            if (!enabled() || !current()) return@synchronized null
            val state = read()
            if (state == null || state.owner != owner || state.mode != "ready" || state.pending != null) return@synchronized null
            state.ack?.takeIf { it.sequence == state.sequence }
        }
    }

    // Drops the stored ack only for the matching owner and registrationId; it does not check
    // enabled or current.
    suspend fun clearCapturedProof(ownerKey: String, registrationId: String) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                read()?.takeIf { it.owner == hash(ownerKey) && it.ack?.registrationId == registrationId }?.let { write(it.copy(ack = null)) }
            }
        }
    }

    // True only while the context keeps the same provider binding and the journal still has the
    // state's owner, incarnation and pending body.
    private fun owns(current: () -> Boolean, context: () -> InstallationPushContext077?, expected: InstallationPushContext077, state: State): Boolean {
        if (!enabled() || !current()) return false
        val latest = context()
        return latest?.sameProviderBinding(expected) == true && synchronized(lock) { read()?.let { it.owner == state.owner && it.incarnation == state.incarnation && it.pending == state.pending } == true }
    }

    private fun read(): State? {
        // Either file counts as present because AtomicFile.openRead falls back to the backup.
        if (!file.baseFile.exists() && !File(root, "push-generation.json.bak").exists()) return null
        // Journals over 32768 bytes, decode failures and any failed require below throw to the
        // caller instead of returning null.
        val text = file.openRead().use { input -> require(input.channel.size() <= 32768L); input.readBytes().toString(Charsets.UTF_8) }
        return Json.decodeFromString<State>(text).also {
            require(it.owner.matches(Regex("[a-f0-9]{64}")) && canonicalPushUuid077(it.incarnation))
            require(it.sequence in 0L..MAX_SEQUENCE && it.revision >= 0 && it.attempts in 0..4)
            require(it.notBefore >= 0 && it.quotaNotBefore >= 0 && it.windowStart >= 0 && it.reservedAt >= 0)
            require(it.mode in setOf("ready", "auth_wait", "suspend", "operation_terminal", "stream_terminal"))
            // A pending body must carry the journal's current sequence.
            it.pending?.let { pending -> pending.wire(); require(pending.registrationSequence == it.sequence) }
            // An ack's sequence must lie between 1 and the current sequence.
            it.ack?.let { ack -> require(canonicalPushUuid077(ack.registrationId) && ack.sequence in 1..it.sequence && ack.messageSound in setOf("default", "silent", "msg_received.caf")) }
        }
    }

    private fun write(state: State) {
        // The directory is created on first write, and check throws if it still cannot be made.
        check(root.isDirectory || root.mkdirs())
        val bytes = Json.encodeToString(state).toByteArray(Charsets.UTF_8)
        require(bytes.size <= 32768)
        val output = file.startWrite()
        // After the atomic commit, the file is read back and compared byte for byte, and any
        // exception is rethrown after failWrite.
        try { output.write(bytes); file.finishWrite(output); check(file.openRead().use { it.readBytes() }.contentEquals(bytes)) { "push_journal_commit_failed" } } catch (e: Exception) { file.failWrite(output); throw e }
    }

    // Attempt 1 waits 15 minutes, attempt 2 waits 30, and later attempts wait 60, each plus 0 to
    // 10 % jitter, with jitter clamped to 0..1.
    private fun backoff(attempt: Int): Long { val base = when (attempt) { 1 -> 15 * 60_000L; 2 -> 30 * 60_000L; else -> 60 * 60_000L }; return base + (base * jitter().coerceIn(0.0, 1.0) * .10).toLong() }

    companion object {
        private const val DAY = 86_400_000L
        private const val DEBOUNCE = 30_000L
        private const val MAX_SEQUENCE = 9_007_199_254_740_991L
        /**
         * lock and inFlight live in the companion, so every instance in the process shares them.
         */
        private val lock = Any()
        private val inFlight = mutableSetOf<String>()
        /**
         * Produces 64 lowercase hex characters, the form read() requires for owner.
         */
        private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        // Saturating addition: never wraps past Long.MAX_VALUE.
        private fun add(left: Long, right: Long): Long = if (left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right
        /**
         * False when now is before at, so a clock that moved backwards never counts as elapsed.
         */
        private fun elapsed(now: Long, at: Long, interval: Long): Boolean = now >= at && now - at >= interval
    }
}
