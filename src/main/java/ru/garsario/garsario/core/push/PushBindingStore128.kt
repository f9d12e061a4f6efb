/*
 * Keeps the link between an FCM token hash, the signed-in owner and the server's acknowledgement
 * in one atomically written no-backup file. observeToken records token changes, begin starts a
 * binding attempt under a fresh generation UUID, accept stores the acknowledgement only while that
 * attempt still matches the file, and current(userId, sessionId) returns the association id.
 * retire and current reset the file to an unbound generation when the owner or token epoch
 * changes. Every method takes the tokens monitor before fileLock, so the lock order is the same
 * everywhere.
 */
package ru.garsario.garsario.core.push

import android.content.Context
import android.util.AtomicFile
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.installationOwnerKey077

/**
 * Locking tokens keeps the cached user and the snapshot consistent with each other; any parse or
 * type error yields null.
 */
fun pushBindingOwner128(tokens: TokenStorage): PushBindingOwner128? = synchronized(tokens) {
    runCatching {
        // Only a string `id` from the cached user JSON identifies the owner.
        val user = tokens.cachedUserJson()?.let { json ->
            ((Json.parseToJsonElement(json) as? JsonObject)?.get("id") as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
        } ?: return@runCatching null
        pushBindingOwner128(tokens.snapshot(), user)
    }.getOrNull()
}

/**
 * The non-local return null exits this function. A missing access token, a missing second segment,
 * a non-object payload or a missing sid throws inside runCatching, so the result is null. For an
 * access "a.b.c", only "b" is decoded.
 */
internal fun pushBindingOwner128(snapshot: TokenSnapshot, expectedUser: String?): PushBindingOwner128? = runCatching {
  if (expectedUser == null || installationOwnerKey077(expectedUser, snapshot.access) == null) return null
  // The session id is read from the payload segment of the access token.
  val payload = Base64.getUrlDecoder().decode(requireNotNull(snapshot.access).split('.')[1]).toString(Charsets.UTF_8)
  PushBindingOwner128(expectedUser, ((Json.parseToJsonElement(payload) as JsonObject)["sid"] as JsonPrimitive).content, snapshot.epoch)
}.getOrNull()

@Singleton
class PushBindingStore128 @Inject constructor(
    @ApplicationContext context: Context,
    private val tokens: TokenStorage,
) : PushCurrentAssociation128 {
    private val file = AtomicFile(File(context.noBackupFilesDir, "push128/cache-binding.json"))
    // This field lives only in memory and stays null until begin or current records an epoch, so a
    // fresh process cannot detect an epoch change on its first call.
    private var observedEpoch: Long? = null
    // Set false by a failed write; matches and current then refuse every binding until a later
    // write succeeds.
    private var healthy = true

    // Persisted binding: the token hash, the owner it was bound for and the server's acknowledgement.
    @Serializable
    private data class State(
        val v: Int = 1,
        val generation: String,
        val fcmHash: String?,
        val user: String? = null,
        val sid: String? = null,
        val ack: PushBindingAck128? = null,
    )

    // Any unreadable, oversized or malformed file is treated as no binding.
    private fun read(): State? = runCatching {
        val raw = file.openRead().use {
            val size = it.channel.size()
            // An empty file or one over 8192 bytes fails here before anything is read.
            require(size in 1..8192)
            it.readBytes()
        }
        Json.decodeFromString<State>(raw.toString(Charsets.UTF_8)).also {
            // Round-tripping through UUID requires the lowercase canonical form, so an uppercase
            // generation is rejected.
            require(it.v == 1 && UUID.fromString(it.generation).toString() == it.generation)
            it.fcmHash?.let { hash -> require(hash matches Regex("[a-f0-9]{64}")) }
        }
    }.getOrNull()

    // Writes atomically and reads the file back; on any failure the store is marked unhealthy and the file removed.
    private fun write(state: State): Boolean {
        var stream: FileOutputStream? = null
        return try {
            // The push128 directory is created on the first write; if mkdirs fails, check throws
            // and the store becomes unhealthy.
            if (!file.baseFile.parentFile!!.isDirectory) check(file.baseFile.parentFile!!.mkdirs())
            val raw = Json.encodeToString(state).toByteArray(Charsets.UTF_8)
            stream = file.startWrite()
            stream.write(raw)
            file.finishWrite(stream)
            // Reads the file back so a write that did not persist the exact bytes counts as a
            // failure.
            check(file.openRead().use { it.readBytes() }.contentEquals(raw))
            healthy = true
            true
        } catch (exception: Exception) {
            healthy = false
            runCatching { stream?.let(file::failWrite) }
            // Deleting the file makes later reads return null, so no stale binding survives a
            // failed write.
            runCatching { file.delete() }
            false
        }
    }

    internal fun observeToken(token: String) =
        synchronized(tokens) { synchronized(fileLock) {
            val hash = pushHash128(token); val state = read()
            // A new token hash drops the owner and any ack under a new generation; an unchanged
            // hash leaves the state as it is.
            if (state?.fcmHash != hash) { write(State(generation = UUID.randomUUID().toString(), fcmHash = hash)) }
        } }

    internal fun begin(token: String, epoch: Long): PushBindingAttempt128? = synchronized(tokens) {
        synchronized(fileLock) {
            val owner = pushBindingOwner128(tokens) ?: return@synchronized null
            // The owner's epoch must still equal the caller's epoch; otherwise the session changed
            // before the attempt started.
            if (owner.epoch != epoch || token.isBlank()) return@synchronized null
            val attempt = PushBindingAttempt128(owner, UUID.randomUUID().toString(), pushHash128(token), token)
            // observedEpoch is updated even when the following write fails.
            observedEpoch = owner.epoch
            if (write(State(generation = attempt.generation, fcmHash = attempt.fcmHash, user = owner.user, sid = owner.sid))) attempt else null
        }
    }

    // Owner equality includes the epoch, and a newer begin or observeToken changes the generation,
    // so either one invalidates older attempts.
    private fun matches(attempt: PushBindingAttempt128, state: State?) = healthy && state != null &&
        pushBindingOwner128(tokens) == attempt.owner && state.generation == attempt.generation &&
        state.fcmHash == attempt.fcmHash && state.user == attempt.owner.user && state.sid == attempt.owner.sid

    internal fun current(attempt: PushBindingAttempt128): Boolean =
        synchronized(tokens) { synchronized(fileLock) { matches(attempt, read()) } }

    internal fun accept(attempt: PushBindingAttempt128, ack: PushBindingAck128): Boolean =
        synchronized(tokens) { synchronized(fileLock) {
            val state = read(); if (!matches(attempt, state) || !valid(ack, attempt.owner.user, attempt.owner.sid)) return@synchronized false
            // state is non-null here because matches already checked it.
            write(requireNotNull(state).copy(ack = ack))
        } }

    override fun current(userId: String, sessionId: String): String? = synchronized(tokens) {
        synchronized(fileLock) {
            val owner = pushBindingOwner128(tokens) ?: return@synchronized null
            // When the file is missing, the store is unhealthy or the caller is not the current
            // owner, it returns null without touching the file.
            val state = read(); if (state == null || !healthy || owner.user != userId || owner.sid != sessionId) return@synchronized null
            // The token epoch changed since the binding was last seen: start a fresh unbound generation.
            if (observedEpoch != null && observedEpoch != owner.epoch) {
                write(State(generation = UUID.randomUUID().toString(), fcmHash = state.fcmHash)); observedEpoch = owner.epoch; return@synchronized null
            }
            if (state.user != userId || state.sid != sessionId) {
                // The file is rewritten only when it still names an owner or an ack, so an already
                // unbound state is not rewritten on every call.
                if (state.user != null || state.sid != null || state.ack != null) write(State(generation = UUID.randomUUID().toString(), fcmHash = state.fcmHash))
                observedEpoch = owner.epoch; return@synchronized null
            }
            // Without an ack, the binding is still in progress.
            val ack = state.ack ?: return@synchronized null
            if (state.fcmHash == null || !valid(ack, userId, sessionId)) return@synchronized null
            observedEpoch = owner.epoch; ack.installationAssociationId128
        }
    }

    internal fun retire(retired: TokenSnapshot, userId: String?) = synchronized(tokens) { synchronized(fileLock) {
        val owner = pushBindingOwner128(retired, userId) ?: return@synchronized
        // A live access token with a different epoch means a newer session already owns the store,
        // so retiring must not reset it.
        val current = tokens.snapshot(); if (current.access != null && current.epoch != retired.epoch) return@synchronized
        // The binding is reset only when it belongs to the retired user and session; the token
        // hash is kept.
        val state = read(); if (state != null && state.user == owner.user && state.sid == owner.sid) {
            write(State(generation = UUID.randomUUID().toString(), fcmHash = state.fcmHash))
        }
    } }

    // An ack counts only with version 1, ready set, recipients equal to the given user and
    // session, and both ids accepted by pushTargetId076.
    private fun valid(ack: PushBindingAck128, user: String?, sid: String?) =
        ack.v == 1 && ack.ready && ack.recipientId == user && ack.recipientSessionId128 == sid &&
            pushTargetId076(ack.installationAssociationId128) != null && pushTargetId076(ack.deviceId128) != null

    private companion object {
        /**
         * Living in the companion, this lock is shared by every instance, which keeps all access
         * to the single file serialized.
         */
        val fileLock = Any()
    }
}
