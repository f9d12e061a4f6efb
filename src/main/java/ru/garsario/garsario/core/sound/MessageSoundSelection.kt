/*
 * Works out which sound incoming messages use and whether it may play right now. On Android O and
 * later, an existing "messages" notification channel decides: its sound if its importance is above
 * LOW, otherwise none. Without that channel, the string stored under "selection" in
 * SharedPreferences is used; saveLegacy writes it and legacySoundUri reads it back. label turns
 * the result into display text, and foregroundAllowed combines the notification permission,
 * incomingSoundAllowed and a non-null uri.
 */
package ru.garsario.garsario.core.sound

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

class MessageSoundSelection(private val context: Context) {
    fun uri(): Uri? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the channel does not exist, control falls through to the stored preference.
            manager?.getNotificationChannel("messages")?.let { channel ->
                return if (channel.importance > NotificationManager.IMPORTANCE_LOW) {
                    channel.sound
                } else {
                    null
                }
            }
        }
        // Falls back to "system" when nothing has been saved yet.
        return legacySoundUri(prefs.getString("selection", "system"))
    }

    fun saveLegacy(uri: Uri?) {
        // null is stored as "silent". Content URIs are kept as their string, and the default URI
        // and every other scheme are stored as "system".
        val value = when {
            uri == null -> "silent"
            uri == Settings.System.DEFAULT_NOTIFICATION_URI -> "system"
            uri.scheme == "content" -> uri.toString()
            else -> "system"
        }
        prefs.edit().putString("selection", value).apply()
    }

    fun label(): String = runCatching {
        // This return leaves label directly, because runCatching is inline.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return "Уведомления отключены"
        when (val uri = uri()) {
            null -> "Без звука"
            Settings.System.DEFAULT_NOTIFICATION_URI -> "Системный звук"
            else -> RingtoneManager.getRingtone(context, uri)?.getTitle(context) ?: "Системный звук"
        }
    }.getOrDefault("Системный звук")

    /**
     * Any exception makes the result false.
     */
    fun foregroundAllowed(): Boolean = runCatching {
        val audio = context.getSystemService(AudioManager::class.java)
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            incomingSoundAllowed(
                ringer = audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL,
                mode = audio?.mode ?: AudioManager.MODE_NORMAL,
                interruption = manager?.currentInterruptionFilter
                    ?: NotificationManager.INTERRUPTION_FILTER_ALL,
            ) && uri() != null
    }.getOrDefault(false)

    /**
     * Both getters fetch a fresh object on every access.
     */
    private val prefs get() = context.getSharedPreferences("heon_message_sound", Context.MODE_PRIVATE)
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    companion object {
        // Builds new notification-usage attributes on every read. ChatSounds applies them to the
        // incoming ringtone.
        val attributes: AudioAttributes
            get() = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
    }
}

/**
 * Converts a stored value back into a URI. "silent" gives null, and null or "system" gives the
 * default notification URI. A value with the content scheme parses back to that URI, and anything
 * else falls back to the default.
 */
fun legacySoundUri(value: String?): Uri? = when (value) {
    "silent" -> null
    null, "system" -> Settings.System.DEFAULT_NOTIFICATION_URI
    else -> Uri.parse(value).takeIf { it.scheme == "content" }
        ?: Settings.System.DEFAULT_NOTIFICATION_URI
}

/**
 * Returns true only with the ringer in normal mode, no call or communication session, and the
 * interruption filter at ALL. For example, the PRIORITY filter yields false.
 */
fun incomingSoundAllowed(ringer: Int, mode: Int, interruption: Int): Boolean {
    return ringer == AudioManager.RINGER_MODE_NORMAL &&
        mode != AudioManager.MODE_IN_CALL &&
        mode != AudioManager.MODE_IN_COMMUNICATION &&
        interruption == NotificationManager.INTERRUPTION_FILTER_ALL
}
