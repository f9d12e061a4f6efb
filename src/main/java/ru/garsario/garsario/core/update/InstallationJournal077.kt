/*
 * Keeps one owner's pending installation report in an atomic JSON journal under no-backup storage
 * and decides when it may be sent. enqueue fingerprints a fresh snapshot and queues a new numbered
 * report when its content, version, quiet window or daily attempt cap requires it. foreground
 * claims that report under the shared lock, stores the attempt and backoff before sending, and
 * then applies the server result only if the journal still matches the claimed attempt.
 * acceptedInstallation returns the acknowledged installation id while that acknowledgment is fresh
 * and consistent. Every read and write goes through the companion lock, and enabled and current
 * are checked again before each write.
 */
package ru.garsario.garsario.core.update

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence

/**
 * The enabled default returns false, so every entry point returns OFF or null unless the caller
 * supplies a flag. The now and jitter parameters set the clock and the random backoff spread.
 */
class InstallationJournal077(
    context: Context,
    private val enabled: () -> Boolean = { false },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val jitter: () -> Double = Math::random
) {
    private val root = File(context.noBackupFilesDir, "installation077")
    // AtomicFile keeps a .bak copy while a write is in progress, which is why read() also checks
    // for that name.
    internal val file = AtomicFile(File(root, "report-state.json"))

    enum class Outcome { OFF, STALE, QUEUED, NOT_DUE, ACCEPTED, WAIT, RETRY }

    suspend fun enqueue(
        ownerKey: () -> String,
        config: String,
        current: () -> Boolean,
        snapshot: () -> InstallationSnapshot077
    ): Outcome = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext Outcome.OFF
        if (!current()) return@withContext Outcome.STALE
        // Only the SHA-256 hex of the owner key is compared and stored.
        val owner = ownerKey().sha()
        val value = snapshot()
        // The fingerprint leaves out the report sequence.
        val fingerprint = JsonObject(value.copy(sequence = 1).body()
            .minus("reportSequence")).toString().sha()
        // The snapshot was built outside the lock, so enabled and current are checked again before
        // touching the file.
        if (!enabled() || !current()) return@withContext Outcome.STALE
        synchronized(lock) {
            if (!enabled() || !current()) return@synchronized Outcome.STALE
            val time = now().coerceAtLeast(0)
            val stored = read()
            // A journal for another owner is replaced by a new State with sequence 0 and a new
            // incarnation, so no earlier data carries over.
            var state = stored?.takeIf { it.owner == owner } ?: State(owner, config = config)
            // A configuration change lifts a server suspension immediately.
            if (state.mode == "suspend" && state.config != config) {
                state = state.copy(mode = "ready", suspendedAt = null, config = config)
            }
            val version = "${value.versionName}|${value.versionCode}"
            // The first report for a state, or any change of versionName or versionCode, counts as
            // a version change and gets no delay.
            val versionChanged = state.sequence == 0L || state.version != version
            var needed = state.fingerprint != fingerprint
            // Identical content is queued again when nothing is pending and the last attempt is at
            // least 15 minutes old. This also applies when no attempt has ever been made.
            if (!needed &&
                state.pending == null &&
                elapsed(time, state.lastAttempt, QUIET_WINDOW)) needed = true
            // After MAX_ATTEMPTS failures, identical content is queued afresh once a day has
            // passed since the window start, which resets the attempt count.
            if (!needed && state.attempts >= MAX_ATTEMPTS &&
                elapsed(time, state.windowStart, DAY)) needed = true
            if (!needed) {
                // The state is written even when nothing is queued, so an owner or config reset
                // made above is persisted.
                if (state != stored) write(state)
                return@synchronized Outcome.NOT_DUE
            }
            // An invalidated journal accepts no new report for the same owner, and nothing is
            // written.
            if (state.mode == "invalidated") return@synchronized Outcome.WAIT
            // This keeps the next sequence inside the range that read() accepts.
            check(state.sequence < MAX_SEQUENCE) { "installation_sequence_exhausted" }
            // A content change waits 30 s, and any report waits until 15 minutes after the last
            // attempt. Example: lastAttempt 1,000,000 and time 1,100,000 give max(1,130,000,
            // 1,900,000) = 1,900,000.
            val notBefore = if (versionChanged) time else maxOf(
                if (state.fingerprint != fingerprint) time.add(DEBOUNCE) else time,
                state.lastAttempt?.add(QUIET_WINDOW) ?: time
            )
            // Replacing a pending report keeps its later notBefore, so a new snapshot cannot skip
            // backoff already earned. The attempt count and window start again.
            val next = state.copy(
                sequence = state.sequence + 1,
                fingerprint = fingerprint,
                version = version,
                pending = value.copy(sequence = state.sequence + 1).body().toString(),
                notBefore = maxOf(notBefore, if (state.pending == null) 0 else state.notBefore),
                attempts = 0,
                windowStart = time,
                config = config
            )
            if (!enabled() || !current()) return@synchronized Outcome.STALE
            write(next)
            return@synchronized Outcome.QUEUED
        }
    }

    suspend fun foreground(
        ownerKey: () -> String,
        config: String,
        current: () -> Boolean,
        launch: Boolean = false,
        authConfirmed: Boolean = false,
        send: suspend (InstallationSnapshot077, () -> Boolean) -> InstallationResponse077
    ): Outcome = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext Outcome.OFF
        if (!current()) return@withContext Outcome.STALE
        val owner = ownerKey().sha()
        // A null result means nothing is due, and the method returns NOT_DUE.
        val attempt = synchronized(lock) {
            if (!enabled() || !current()) return@synchronized null
            val state = read()?.takeIf { it.owner == owner } ?: return@synchronized null
            val time = now().coerceAtLeast(0)
            var updated = state
            // auth_wait is lifted only by an explicit authConfirmed flag.
            if (updated.mode == "auth_wait" && authConfirmed) {
                updated = updated.copy(mode = "ready")
            }
            if (updated.mode == "suspend") {
                // A suspension holds while the config is unchanged, unless this is a launch at
                // least a day after suspendedAt.
                val retainedSuspend = updated.config == config && (
                    !launch || updated.suspendedAt == null ||
                    !elapsed(time, updated.suspendedAt, DAY)
                )
                if (!retainedSuspend) {
                    updated = updated.copy(mode = "ready", suspendedAt = null, config = config)
                }
            }
            // Mode changes made above are persisted even when nothing is sent. The inFlight check
            // stops a second concurrent send of the same journal.
            if (updated.mode != "ready" || updated.pending == null || time < updated.notBefore ||
                file.baseFile.absolutePath in inFlight) {
                write(updated)
                return@synchronized null
            }
            // No more than MAX_ATTEMPTS sends are allowed per day-long window.
            if (updated.attempts >= MAX_ATTEMPTS &&
                !elapsed(time, updated.windowStart, DAY)) return@synchronized null
            if (elapsed(time, updated.windowStart, DAY)) {
                updated = updated.copy(attempts = 0, windowStart = time)
            }
            // The backoff is recorded before sending, so an interrupted send still delays the next
            // one. Example: with attempts at 0, notBefore becomes time plus 15 minutes plus up to
            // 10 % jitter.
            updated = updated.copy(
                lastAttempt = time,
                notBefore = time.add(backoff(updated.attempts + 1)),
                attempts = updated.attempts + 1
            )
            if (!enabled() || !current()) return@synchronized null
            write(updated)
            // The path is added only after the claim is written, and the finally block removes it.
            inFlight += file.baseFile.absolutePath
            updated
        } ?: return@withContext Outcome.NOT_DUE
        try {
            if (!owns(current, attempt)) return@withContext Outcome.STALE
            // Ordinary exceptions from send become RETRY. Cancellation and non-Exception
            // throwables propagate.
            val response = runCatching {
                send(decode(checkNotNull(attempt.pending))) { owns(current, attempt) }
            }.getOrElse { error ->
                if (error is CancellationException || error !is Exception) throw error
                InstallationResponse077(InstallationResult077.RETRY)
            }
            synchronized(lock) {
                if (!owns(current, attempt)) return@synchronized Outcome.STALE
                // The record cannot be missing here, because owns() just read it under the same
                // lock.
                var stored = checkNotNull(read())
                val time = now().coerceAtLeast(0)
                var outcome = when (response.result) {
                    InstallationResult077.ACCEPTED -> {
                        val acknowledgment = response.ack
                        // An acknowledgment counts only for the claimed sequence with freshUntil
                        // exactly 86,400 s after reportedAt. Otherwise the result is RETRY,
                        // keeping the backoff already stored.
                        if (acknowledgment != null &&
                            acknowledgment.sequence == attempt.sequence &&
                            acknowledgment.freshUntil == acknowledgment.reportedAt.plusSeconds(86_400)
                        ) {
                            // The accepted report is cleared. The next routine report waits a
                            // quiet window after this attempt, and the installation id is taken
                            // from the snapshot that was sent.
                            stored = stored.copy(
                                pending = null,
                                notBefore = checkNotNull(attempt.lastAttempt).add(QUIET_WINDOW),
                                mode = "ready",
                                ackSequence = acknowledgment.sequence,
                                reportedAt = acknowledgment.reportedAt.toString(),
                                freshUntil = acknowledgment.freshUntil.toString(),
                                ackInstallationId = decode(checkNotNull(attempt.pending))
                                    .installationId
                            )
                            Outcome.ACCEPTED
                        } else {
                            Outcome.RETRY
                        }
                    }
                    InstallationResult077.AUTH_WAIT -> {
                        stored = stored.copy(mode = "auth_wait")
                        Outcome.WAIT
                    }
                    InstallationResult077.SUSPEND -> {
                        stored = stored.copy(mode = "suspend", suspendedAt = time)
                        Outcome.WAIT
                    }
                    InstallationResult077.INVALIDATE -> {
                        // Dropping the pending report together with the invalidated mode stops
                        // both sending and re-queuing in this code.
                        stored = stored.copy(mode = "invalidated", pending = null)
                        Outcome.WAIT
                    }
                    InstallationResult077.RETRY -> {
                        // A server retry hint can only push notBefore later. Negative seconds
                        // count as 0, and values too large for milliseconds saturate at
                        // Long.MAX_VALUE.
                        response.retryAfterSeconds?.let {
                            stored = stored.copy(
                                notBefore = maxOf(
                                    stored.notBefore,
                                    time.add(
                                        if (it > Long.MAX_VALUE / 1000) Long.MAX_VALUE
                                        else it.coerceAtLeast(0) * 1000
                                    )
                                )
                            )
                        }
                        Outcome.RETRY
                    }
                    // DISABLED and STALE leave the state as read, but it is still written back.
                    InstallationResult077.DISABLED,
                    InstallationResult077.STALE -> Outcome.STALE
                }
                // Once the daily cap is used with a report still pending, nothing is sent before
                // the window ends. Example: windowStart 0 gives a notBefore of at least
                // 86,400,000.
                if (stored.attempts >= MAX_ATTEMPTS && stored.pending != null) {
                    stored = stored.copy(notBefore = maxOf(stored.notBefore, stored.windowStart.add(DAY)))
                }
                if (!enabled() || !current()) return@synchronized Outcome.STALE
                write(stored)
                outcome
            }
        } finally {
            // The claim is released on every exit, including cancellation.
            synchronized(lock) { inFlight -= file.baseFile.absolutePath }
        }
    }

    // The work is handed to a logout function that takes the fence, this journal and the raw key.
    // Without a fence nothing happens.
    suspend fun logout(ownerKey: String, fence: SessionCleanupFence? = null): Unit =
        withContext(Dispatchers.IO) {
            if (fence != null) logout(fence, this@InstallationJournal077, ownerKey)
        }

    // Returns the acknowledged installation id only when owner, config, mode, acknowledgment data,
    // freshness and the caller's expected id all agree. Otherwise it returns null.
    suspend fun acceptedInstallation(
        ownerKey: () -> String,
        config: String,
        current: () -> Boolean,
        expectedInstallation: () -> String
    ): String? = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext null
        if (!current()) return@withContext null
        val owner = ownerKey().sha()
        synchronized(lock) {
            if (!enabled() || !current()) return@synchronized null
            val stored = read() ?: return@synchronized null
            if (stored.owner != owner || stored.config != config || stored.mode != "ready") {
                return@synchronized null
            }
            val installation = stored.ackInstallationId ?: return@synchronized null
            val uuid = runCatching { UUID.fromString(installation) }.getOrNull()
            // Only the canonical lowercase text of a version 4, variant 2 UUID is accepted.
            if (uuid == null || uuid.toString() != installation ||
                uuid.version() != 4 || uuid.variant() != 2) {
                return@synchronized null
            }
            val sequence = stored.ackSequence ?: return@synchronized null
            // The acknowledged sequence must be one the journal has issued.
            if (sequence !in 1..stored.sequence) return@synchronized null
            val reported = runCatching { Instant.parse(stored.reportedAt).toEpochMilli() }
                .getOrNull() ?: return@synchronized null
            val fresh = runCatching { Instant.parse(stored.freshUntil).toEpochMilli() }
                .getOrNull() ?: return@synchronized null
            val observed = now()
            // The raw clock is used here. A time before reportedAt, or at or after freshUntil,
            // rejects the acknowledgment.
            if (observed < reported || observed >= fresh ||
                fresh != reported.add(DAY)
            ) {
                return@synchronized null
            }
            // A newer pending report for a different installation makes the old acknowledgment
            // inapplicable.
            if (stored.pending != null &&
                decode(stored.pending).installationId != installation
            ) return@synchronized null
            if (expectedInstallation() != installation) return@synchronized null
            if (!enabled() || !current()) return@synchronized null
            installation
        }
    }

    // The base delays are 15, 30 and then 60 minutes, plus up to 10 %. Example: attempt 2 with
    // jitter 0.5 gives 1,800,000 + 90,000 = 1,890,000 ms.
    private fun backoff(attempt: Int): Long =
        when (attempt) { 1 -> 15 * 60_000L; 2 -> 30 * 60_000L; else -> 60 * 60_000L }.let {
            it + (it * jitter().coerceIn(0.0, 1.0) * 0.1).toLong()
        }

    // An attempt is still valid only if owner, incarnation, sequence and pending text are all
    // unchanged. A recreated state gets a new incarnation even at the same sequence. The lock is
    // reentrant, so callers already holding it are fine.
    private fun owns(current: () -> Boolean, attempt: State): Boolean =
        enabled() && current() && synchronized(lock) {
            read()?.let {
                it.owner == attempt.owner && it.incarnation == attempt.incarnation &&
                    it.sequence == attempt.sequence && it.pending == attempt.pending
            } ?: false
        }

    // Returns null only when neither the journal nor its backup exists. Oversized, malformed or
    // out-of-range content throws instead.
    internal fun read(): State? {
        if (!file.baseFile.exists() && !File(root, "${file.baseFile.name}.bak").exists()) return null
        val bytes = file.openRead().use { input ->
            check(input.channel.size() <= 16 * 1024) { "installation_journal_invalid" }
            input.readBytes()
        }
        return Json.decodeFromString(State.serializer(), bytes.toString(Charsets.UTF_8)).also { state ->
            check(state.sequence in 0 until (1L shl 53) && state.attempts in 0..MAX_ATTEMPTS &&
                ("[a-f0-9]{64}".toRegex().matches(state.owner)) &&
                state.mode in setOf("ready", "auth_wait", "suspend", "invalidated"))
            // A pending report must carry the journal's current sequence.
            state.pending?.let { check(decode(it).sequence == state.sequence) }
        }
    }

    // Writes are capped at 16 KiB, committed through AtomicFile and then verified by reading the
    // file back.
    private fun write(state: State) {
        check(root.isDirectory || root.mkdirs())
        val bytes = Json.encodeToString(State.serializer(), state).toByteArray(Charsets.UTF_8)
        check(bytes.size <= 16 * 1024)
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
            // Reads the committed file back to verify its content.
            check(file.openRead().use { it.readBytes().contentEquals(bytes) }) {
                "installation_journal_commit_failed"
            }
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    // Rebuilds the snapshot from stored JSON. It then requires that body() reproduce the parsed
    // object exactly, so extra or altered fields throw.
    private fun decode(raw: String): InstallationSnapshot077 {
        val payload = Json.parseToJsonElement(raw).jsonObject
        val device = payload.getValue("permissions").jsonObject
        fun text(name: String) = payload.getValue(name).jsonPrimitive.contentOrNull
        val snapshot = InstallationSnapshot077(
            installationId = checkNotNull(text("installationId")),
            sequence = payload.getValue("reportSequence").jsonPrimitive.long,
            versionName = text("versionName"),
            versionCode = payload.getValue("versionCode").jsonPrimitive.intOrNull,
            channel = checkNotNull(text("channel")),
            osVersion = text("osVersion"),
            deviceModel = text("deviceModel"),
            notifications = device.getValue("notifications").jsonPrimitive.content,
            camera = device.getValue("camera").jsonPrimitive.content,
            microphone = device.getValue("microphone").jsonPrimitive.content
        )
        check(snapshot.body() == payload) { "installation_journal_invalid" }
        return snapshot
    }

    // This is the serialized journal record. A new incarnation is generated only when a State is
    // created rather than copied.
    @Serializable internal data class State(
        val owner: String,
        val incarnation: String = UUID.randomUUID().toString(),
        val sequence: Long = 0,
        val fingerprint: String? = null,
        val version: String? = null,
        val pending: String? = null,
        val lastAttempt: Long? = null,
        val notBefore: Long = 0,
        val attempts: Int = 0,
        val windowStart: Long = 0,
        val mode: String = "ready",
        val suspendedAt: Long? = null,
        val config: String,
        val ackSequence: Long? = null,
        val reportedAt: String? = null,
        val freshUntil: String? = null,
        val ackInstallationId: String? = null
    )

    companion object {
        private const val DEBOUNCE = 30_000L
        private const val QUIET_WINDOW = 15 * 60_000L
        private const val DAY = 24 * 60 * 60_000L
        private const val MAX_ATTEMPTS = 4
        private const val MAX_SEQUENCE = (1L shl 53) - 1
        /**
         * The lock and inFlight belong to the companion, so all instances in the process share
         * them. inFlight entries are keyed by the journal's absolute path.
         */
        internal val lock = Any()
        private val inFlight = mutableSetOf<String>()

        /** The owner key as the journal stores it. */
        internal fun hash(ownerKey: String): String = ownerKey.sha()

        private fun String.sha(): String =
            MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /**
         * A missing previous time counts as elapsed. A clock earlier than previous counts as not
         * elapsed.
         */
        private fun elapsed(now: Long, previous: Long?, interval: Long): Boolean =
            previous == null || now >= previous && now - previous >= interval

        /**
         * This is saturating addition for non-negative values, which is how every call here uses
         * it.
         */
        private fun Long.add(value: Long): Long = if (this > Long.MAX_VALUE - value) {
            Long.MAX_VALUE
        } else {
            this + value
        }
    }
}
