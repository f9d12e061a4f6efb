package ru.garsario.garsario.core.push

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

// Создаёт каналы уведомлений один раз; старый канал звонков удаляется.
@Singleton
class NotificationChannels @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {

    /**
     * Unlocked check: concurrent first calls may both run the creation.
     */
    @Volatile
    private var ensured = false

    fun ensure() {
        if (ensured) return
        val manager = NotificationManagerCompat.from(context)
        try {
            manager.createNotificationChannel(callsChannel())
            manager.deleteNotificationChannel(OLD_CALLS_CHANNEL)
            manager.createNotificationChannel(messagesChannel())
            // Set only after all three calls succeed, so a failure repeats all of them on the next
            // call.
            ensured = true
        } catch (e: Exception) {
            // Сбой не фатален: только пишем в лог, при следующем вызове попробуем снова.
            Log.w(TAG, "каналы уведомлений не созданы: ${e.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "XionPush"
    }
}
