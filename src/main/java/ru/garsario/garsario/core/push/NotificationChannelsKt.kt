/*
 * Builds the two channels that NotificationChannels registers. Calls get max importance and stay
 * silent, while messages get high importance with the default notification sound and
 * MessageSoundSelection attributes.
 */
@file:JvmName("NotificationChannelsKt")

package ru.garsario.garsario.core.push

import android.provider.Settings
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import ru.garsario.garsario.core.sound.MessageSoundSelection

/**
 * Created under the "calls_v2" id, so changed sound or vibration settings apply as a new channel.
 */
fun callsChannel(): NotificationChannelCompat =
    NotificationChannelCompat.Builder(NotificationIds.CHANNEL_CALLS, NotificationManagerCompat.IMPORTANCE_MAX)
        .setName(CALLS_CHANNEL_NAME)
        .setDescription(CALLS_CHANNEL_DESCRIPTION)
        // Канал звонков без звука, вибрации и значка.
        .setSound(null, null)
        .setVibrationEnabled(false)
        .setShowBadge(false)
        .build()

fun messagesChannel(): NotificationChannelCompat =
    NotificationChannelCompat.Builder(NotificationIds.CHANNEL_MESSAGES, NotificationManagerCompat.IMPORTANCE_HIGH)
        .setName(MESSAGES_CHANNEL_NAME)
        .setDescription(MESSAGES_CHANNEL_DESCRIPTION)
        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI, MessageSoundSelection.attributes)
        .build()

/**
 * NotificationChannels deletes this id right after creating the "calls_v2" channel.
 */
const val OLD_CALLS_CHANNEL = "calls"

const val CALLS_CHANNEL_NAME = "Звонки"

const val CALLS_CHANNEL_DESCRIPTION = "Входящие звонки"

const val MESSAGES_CHANNEL_NAME = "Сообщения"

const val MESSAGES_CHANNEL_DESCRIPTION = "Новые сообщения и звонки"
