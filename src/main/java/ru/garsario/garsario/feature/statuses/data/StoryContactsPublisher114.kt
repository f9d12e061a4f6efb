/*
 * Publishes the story contacts audience for one captured story owner. Under one mutex it checks
 * that the owner is still current and reads the server's contacts source. If READ_CONTACTS is
 * granted, it turns the device contacts into user ids, then writes them back against the source
 * revision. With requireReady123 set, an audience that cannot end up selected, available and
 * complete ends in StoryContactsUnavailable123 rather than a quiet return. The owner check repeats
 * before the read, inside the contacts lookup and before the write, so a changed owner aborts the
 * run.
 */
package ru.garsario.garsario.feature.statuses.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.feature.contacts.data.ContactsRepository

/** Reconciles story contacts audience from fresh device contacts for one captured owner. */
@Singleton
class StoryContactsPublisher114 @Inject constructor(
    @ApplicationContext private val context: Context,
    private val contacts: ContactsRepository,
    private val stories: StatusesRepository,
) {
    /**
     * Holds sync calls on this singleton one at a time, so two reconciliations never interleave
     * their read, compute and write against the same revision.
     */
    private val updates = Mutex()

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    suspend fun sync(owner: StoryOwner114, requireReady123: Boolean = false) = updates.withLock {
        require(stories.storyOwner114(owner.userId) == owner)
        stories.requireStoryMatching114(owner)
        val source = stories.storyContactsSource114(owner)
        require(source.number("schemaVersion") == 1L)
        val canWrite = if (requireReady123) source.storySourceFlag123("canWrite") else source.flag("canWrite")
        val selected = requireReady123 && source.storySourceFlag123("selected")
        val available = requireReady123 && source.storySourceFlag123("available")
        val complete = requireReady123 && source.storySourceFlag123("complete")
        // A source that cannot be written is only acceptable in ready mode when it is already
        // selected, available and complete. For example, complete false with the other two flags
        // true throws. Outside ready mode the call returns without writing.
        if (!canWrite) {
            if (requireReady123 && (!selected || !available || !complete)) {
                throw StoryContactsUnavailable123(
                    "Для истории контактам обновите контакты на выбранном телефоне и попробуйте ещё раз.",
                )
            }
            return@withLock
        }
        // The revision must be a canonical decimal of at most 19 digits.
        val revision = checkNotNull(
            source.text("revision")?.takeIf { Regex("^(0|[1-9][0-9]{0,18})$").matches(it) },
        ) { "Некорректная версия контактов историй" }

        // Declared var because a SecurityException or a revoke during the lookup downgrades it. A
        // downgrade then publishes an empty, unavailable audience instead of the looked-up ids.
        var contactsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        val userIds = if (contactsGranted) {
            try {
                contacts.completeAudience114(RequestSessionEpoch(owner.epoch)) {
                    // Whenever completeAudience114 invokes this callback, an owner that has
                    // changed or can no longer be read aborts the lookup. The
                    // CancellationException is rethrown unchanged by the first catch rather than
                    // being wrapped.
                    if (runCatching { stories.storyOwner114(owner.userId) }.getOrNull() != owner) {
                        throw CancellationException("story_contacts_owner_changed")
                    }
                }.also { audience ->
                    require(audience.size <= 500) { "Слишком много контактов для историй" }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: SecurityException) {
                // Losing the permission mid-lookup counts as not granted, not as an error.
                contactsGranted = false
                emptyList()
            } catch (cause: Exception) {
                // Other lookup failures become a user-facing message in ready mode, keeping the
                // original cause.
                if (requireReady123) {
                    throw StoryContactsUnavailable123(
                        "Не удалось обновить список контактов. Проверьте подключение и попробуйте ещё раз.",
                        cause,
                    )
                }
                throw cause
            }
        } else {
            emptyList()
        }
        // Checked again because the permission can be revoked while the lookup runs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            contactsGranted = false
        }
        require(stories.storyOwner114(owner.userId) == owner)
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("baseRevision", revision)
            put("available", contactsGranted)
            put("complete", contactsGranted)
            // The available and complete flags both mirror contactsGranted, and ids are sent only
            // when it is true.
            put("userIds", JsonArray((if (contactsGranted) userIds else emptyList()).map { JsonPrimitive(it) }))
        }
        // The write happens even without the permission, so the server records an unavailable
        // audience before ready mode throws below.
        val result = stories.storyContactsWrite114(body, owner)
        if (requireReady123) {
            if (!contactsGranted) {
                throw StoryContactsUnavailable123(
                    "Для историй контактам разрешите HEON доступ к контактам телефона.",
                )
            }
            // In ready mode the server's reply must confirm schema 1 and every readiness flag. Any
            // single false flag throws.
            if (
                result.number("schemaVersion") != 1L ||
                !result.flag("selected") || !result.flag("isCurrentSource") ||
                !result.flag("available") || !result.flag("complete")
            ) {
                throw StoryContactsUnavailable123(
                    "Сервер не подтвердил обновление контактов. Попробуйте ещё раз.",
                )
            }
        }
    }
}
