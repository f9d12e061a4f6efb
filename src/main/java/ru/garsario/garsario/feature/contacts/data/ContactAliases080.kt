/*
 * Keeps locally stored contact aliases in step with a remote service for the signed-in owner, and
 * exposes the resulting name map and UI state as flows. Each sync checks that the access token
 * still belongs to the owner and runs under one mutex. It lazily builds a store backed by a
 * guarded HTTP transport and a no-backup disk cache, then runs a collector that matches phone-book
 * entries through the users repository. Session checks repeat before and after remote calls and
 * before publishing, so results from a replaced session are dropped. The session-wipe hooks detach
 * the store and empty both flows.
 */
package ru.garsario.garsario.feature.contacts.data

import android.content.Context
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * A singleton, so every caller shares one store, one mutex and the same flows.
 */
@Singleton
class ContactAliases080 @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokens: TokenStorage,
    private val book: PhoneBook,
    users: Provider<UsersRepository>,
) : SessionHooks {
    private val users = users
    /**
     * Serializes syncs so that two runs never drive the store at once.
     */
    private val operations = Mutex()
    /**
     * Built on first sync rather than at injection, and volatile so the unlocked reads in the wipe
     * paths see it.
     */
    @Volatile private var store: ContactAliasStore080? = null
    private val mutableNames = MutableStateFlow<Map<String, String>>(emptyMap())
    private val mutableState = MutableStateFlow(ContactAliasUiState080())

    val names: StateFlow<Map<String, String>> = mutableNames
    val state: StateFlow<ContactAliasUiState080> = mutableState
    /**
     * Enabled only while this holds a pair, and each newly created store receives the pair through
     * setReadiness.
     */
    private var readiness: Pair<String, String>? = null
    val enabled: Boolean get() = readiness != null

    // A session counts only when the access token belongs to the owner and carries a non-blank session id.
    private fun currentSession(ownerId: String?): ContactAliasSession080? {
        if (ownerId == null) return null
        val snapshot = tokens.snapshot()
        val access = snapshot.access ?: return null
        val alive = runCatching {
            val parts = access.split('.')
            require(parts.size == 3)
            // The middle token segment holds the claims, and URL_SAFE matches base64url. Any
            // decode, size or cast failure makes runCatching yield false.
            val claimsJson = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP))
            val claims = xionJson.parseToJsonElement(claimsJson) as JsonObject
            claims["sub"] == JsonPrimitive(ownerId) && (claims["sid"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.isNotBlank() == true
        }.getOrDefault(false)
        // Callers compare sessions built here with == to detect that the owner or token snapshot
        // has changed.
        return if (alive) ContactAliasSession080(ownerId, snapshot) else null
    }

    private fun createStore(): ContactAliasStore080 {
        val http = ContactAliasHttp080("https://service.example/api")
        // The transport rejects requests whose session no longer matches the current one, and it
        // asks the phone book for permission on each check.
        val live = ContactAliasGuardedTransport080(
            transport = http,
            isCurrent = { currentSession(it.ownerId) == it },
            hasPermission = book::hasPermission,
        )
        val result = ContactAliasStore080(
            transport = live,
            cache = ContactAliasDiskCache080(File(context.noBackupFilesDir, "contact-aliases080")),
        )
        // A store created after readiness was set still receives it.
        result.setReadiness(readiness?.first, readiness?.second)
        return result
    }

    suspend fun refresh(ownerId: String?) {
        sync(ownerId = ownerId, selectSource = false)
    }
    /**
     * Returns true only for Accepted, while Off, Stale and every other outcome give false.
     */
    suspend fun selectSource(ownerId: String?): Boolean = sync(ownerId = ownerId, selectSource = true) == ContactAliasOutcome080.Accepted

    private suspend fun sync(ownerId: String?, selectSource: Boolean): ContactAliasOutcome080 = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext ContactAliasOutcome080.Off
        val session = currentSession(ownerId) ?: return@withContext ContactAliasOutcome080.Stale
        operations.withLock {
            // Re-checked after acquiring the lock, since waiting for it may outlast a logout or
            // token change.
            if (currentSession(ownerId) != session) return@withLock ContactAliasOutcome080.Stale
            // Lazy creation under the instance monitor, so concurrent callers share a single
            // store.
            val actor = synchronized(this@ContactAliases080) { store ?: createStore().also { store = it } }
            fun publish(result: ContactAliasOutcome080) {
                // Drops the update when acceptsContactAliasCompletion080 rejects the captured
                // session against the current one, so a later owner never sees these names.
                if (!acceptsContactAliasCompletion080(session, currentSession(ownerId))) return
                actor.setPermission(book.hasPermission())
                mutableNames.value = actor.names.value
                mutableState.value = actor.sourceUiState().copy(message = when (result) {
                    ContactAliasOutcome080.Denied -> "Для синхронизации нужен доступ к контактам и разрешённый источник."
                    ContactAliasOutcome080.Conflict -> "Источник изменился на другом устройстве. Обновите данные и подтвердите выбор заново."
                    ContactAliasOutcome080.Failed -> "Не удалось синхронизировать имена. Сохранённые данные не удалены."
                    else -> null
                })
            }
            actor.setSession(session)
            mutableNames.value = actor.names.value
            // Shows cached names at once, with busy set while the sync runs.
            mutableState.value = actor.sourceUiState().copy(busy = true)
            val result = try {
                ContactAliasSync080(
                    actor,
                    book::hasPermission,
                    ContactAliasCollector080(actor, book::hasPermission, book::snapshotEntries080) { expiring ->
                        if (currentSession(ownerId) != session) throw CancellationException("stale_contact_alias_owner")
                        // The captured credentials' epoch tags the request with the session that
                        // started it.
                        val callerSession = RequestSessionEpoch(session.credentials.epoch)
                        val matched = users.get().matchContactsCaptured080(expiring, callerSession)
                        // Checked again after the match, so a reply for an old session never
                        // reaches the collector.
                        if (currentSession(ownerId) != session) throw CancellationException("stale_contact_alias_owner")
                        matched
                    },
                ).run(selectSource)
            } catch (error: Throwable) {
                // Publishes Failed even for cancellations so that the busy state set above is
                // replaced, then rethrows so the caller still sees the error.
                publish(ContactAliasOutcome080.Failed)
                throw error
            }
            publish(result)
            result
        }
    }

    /**
     * Takes no mutex, keeps the store and only detaches its session. UI state resets but keeps the
     * enabled flag.
     */
    suspend fun clearOwner() = withContext(Dispatchers.IO) {
        store?.setSession(null)
        mutableNames.value = emptyMap()
        mutableState.value = ContactAliasUiState080(enabled = enabled)
    }

    override suspend fun wipeUserData() = clearOwner()
    /**
     * Does the same clearing as clearOwner, but inside the cleanup fence.
     */
    override suspend fun wipeUserData(fence: SessionCleanupFence): Unit = withContext(Dispatchers.IO) {
        fence.run {
            store?.setSession(null)
            mutableNames.value = emptyMap()
            mutableState.value = ContactAliasUiState080(enabled = enabled)
        }
    }
}
