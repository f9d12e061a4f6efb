package ru.garsario.garsario.core.push

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.feature.auth.data.installationOwnerKey077
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls

/**
 * Очищает on-device push-состояние при завершении сессии: гасит локальные уведомления,
 * сбрасывает состояние входящих звонков и инвалидирует журнал отложенной push-работы.
 */
class PushSessionHook @Inject constructor(
    @ApplicationContext private val context: Context,
    private val incoming: Lazy<IncomingCalls>,
    // Журнал отложенной push-работы, инвалидируемый при выходе.
    private val pending128: PushWorkJournal128,
) : SessionHooks {

    /** Перед ручным выходом инвалидирует весь журнал отложенной работы. */
    override suspend fun beforeManualLogout() {
        // Unlike beforeLocalDataWipe, this drops every journal entry, not just the retiring
        // owner's.
        pending128.invalidate()
    }

    /** Перед очисткой локальных данных инвалидирует работу, захваченную для уходящего владельца. */
    override suspend fun beforeLocalDataWipe(retired: TokenSnapshot, ownerId: String) {
        // If no owner key can be derived, the hash stays null and is still passed on.
        val hash = installationOwnerKey077(ownerId, retired.access)?.let { pushHash128(it) }
        pending128.invalidateCaptured(hash)
    }

    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        // Сбрасываем входящие звонки, затем под ограждением сессии гасим уведомления.
        try { incoming.get().resetForLogout(fence) } catch (_: Exception) { }
        fence.run { try { NotificationManagerCompat.from(context).cancelAll() } catch (_: Exception) { } }
    }

    // Вариант уборки без ограждения сессии.
    override suspend fun wipeUserData() {
        // Same order as the fenced variant, but cancelAll runs outside any fence.
        try { incoming.get().resetForLogout() } catch (_: Exception) { }
        try { NotificationManagerCompat.from(context).cancelAll() } catch (_: Exception) { }
    }
}
