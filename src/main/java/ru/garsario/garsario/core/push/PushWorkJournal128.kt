/*
 * Keeps a small on-device journal that ties push tasks to the signed-in owner and to a random
 * generation id, and records which task keys were alerted or completed. capture builds a
 * PushTask128 only when the cached user and session match the push data. current checks that a
 * task still matches the session epoch, owner and generation before markAlerted or complete change
 * the journal. invalidate writes a new generation, so earlier tasks stop being current.
 */
package ru.garsario.garsario.core.push

import android.content.Context
import android.util.AtomicFile
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.installationOwnerKey077

@Singleton
class PushWorkJournal128 @Inject constructor(
    @ApplicationContext context: Context,
    private val tokens: TokenStorage,
) {
    /**
     * Kept under noBackupFilesDir, so Android auto backup leaves it out.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "push128/owner.json"))
    /**
     * Keys are kept oldest first, at most 64 completed and 32 alerted, and read rejects larger
     * lists.
     */
    @Serializable private data class State(val generation: String, val completed: List<String> = emptyList(), val alerted: List<String> = emptyList())

    private fun read(): State {
        // AtomicFile may leave only the ".bak" copy after an interrupted write, so both are
        // checked; with neither, a new generation is saved at once.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return State(UUID.randomUUID().toString()).also(::write)
        // A file over 8192 bytes fails here with IllegalArgumentException before any decoding.
        val bytes = file.openRead().use { require(it.channel.size() <= 8192L); it.readBytes() }
        val value = Json.Default.decodeFromString(State.serializer(), bytes.toString(Charsets.UTF_8))
        // The generation must be a canonical UUID string and every key must be 64 lowercase hex
        // characters, or read throws.
        require(UUID.fromString(value.generation).toString() == value.generation && value.completed.size <= 64 && value.alerted.size <= 32 && (value.completed + value.alerted).all { it.matches(Regex("[a-f0-9]{64}")) })
        return value
    }
    private fun write(state: State) {
        // Creates the push128 directory on first write; check throws if mkdirs fails.
        if (!file.baseFile.parentFile!!.isDirectory) check(file.baseFile.parentFile!!.mkdirs())
        val bytes = Json.Default.encodeToString(State.serializer(), state).toByteArray()
        val out = file.startWrite()
        // Reads the committed file back and rejects the write if it differs from what was written.
        try { out.write(bytes); file.finishWrite(out); val committed = file.openRead().use { it.readBytes() }; if (!committed.contentEquals(bytes)) error("push128_journal_commit_failed") }
        catch (t: Exception) { file.failWrite(out); throw t }
    }
    /**
     * Null when there is no cached user, the id is blank, or anything throws.
     */
    private fun actor(): String? = runCatching {
        val id = Json.Default.parseToJsonElement(tokens.cachedUserJson() ?: return@runCatching null).jsonObject["id"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: return@runCatching null
        installationOwnerKey077(id, tokens.accessToken())?.let { pushHash128(it) }
    }.getOrNull()
    /**
     * A missing recipientId or recipientSessionId128 is accepted, but any parse error gives false.
     */
    private fun recipientMatches(data: Map<String, String>): Boolean = runCatching {
        val id = Json.Default.parseToJsonElement(tokens.cachedUserJson() ?: return@runCatching false).jsonObject["id"]?.jsonPrimitive?.content ?: return@runCatching false
        if (data["recipientId"]?.let { it != id } == true) return@runCatching false
        val expected = data["recipientSessionId128"] ?: return@runCatching true
        val jwt = tokens.accessToken() ?: return@runCatching false
        // The session id is taken from the payload part of the access token.
        val sid = Json.Default.parseToJsonElement(Base64.getUrlDecoder().decode(jwt.split('.')[1]).toString(Charsets.UTF_8)).jsonObject["sid"]?.jsonPrimitive?.content
        sid == expected
    }.getOrDefault(false)

    /**
     * Takes tokens before lock, the same order as the other methods. Text fields are cut, e.g. a
     * 3000-character body keeps its first 2048.
     */
    internal fun capture(chatId: String, messageId: String?, title: String, body: String, data: Map<String, String> = emptyMap()): PushTask128? = synchronized(tokens) {
        val owner = actor() ?: return null
        if (!recipientMatches(data)) return null
        synchronized(lock) { PushTask128(owner, read().generation, chatId, messageId, title.take(512), body.take(2048), System.currentTimeMillis(), data["senderId"]?.take(191), data["senderName"]?.take(512), (data["senderAvatarUrl"] ?: data["avatarUrl"])?.take(2048), data["chatAvatarUrl"]?.take(2048)) }
    }

    /**
     * A null epoch skips the sessionEpoch check.
     */
    internal fun current(task: PushTask128, epoch: Long? = null): Boolean = synchronized(tokens) { (epoch == null || tokens.sessionEpoch == epoch) && actor() == task.actor && synchronized(lock) { read().generation == task.generation } }
    internal fun completed(task: PushTask128): Boolean = synchronized(lock) { read().completed.contains(task.key) }
    internal fun alerted(task: PushTask128): Boolean = synchronized(lock) { read().alerted.contains(task.key) }
    /**
     * Re-adding a key moves it to the end; with 32 keys already, takeLast drops the oldest.
     */
    internal fun markAlerted(task: PushTask128, epoch: Long) = synchronized(tokens) { if (current(task, epoch)) synchronized(lock) { val s = read(); write(s.copy(alerted = (s.alerted.filterNot { it == task.key } + task.key).takeLast(32))) } }
    /**
     * A completed key is also removed from alerted.
     */
    internal fun complete(task: PushTask128, epoch: Long) = synchronized(tokens) { if (current(task, epoch)) synchronized(lock) { val s = read(); write(s.copy(completed = (s.completed.filterNot { it == task.key } + task.key).takeLast(64), alerted = s.alerted.filterNot { it == task.key })) } }
    fun invalidate() = synchronized(tokens) { synchronized(lock) { write(State(UUID.randomUUID().toString())) } }
    internal fun invalidateCaptured(owner: String?) = synchronized(tokens) {
        // A null owner never invalidates, and another signed-in owner's journal is left as is.
        if (owner != null && actor().let { it == null || it == owner }) invalidate()
    }

    private companion object {
        /**
         * Held in the companion, so every instance shares this one lock.
         */
        val lock = Any()
    }
}
