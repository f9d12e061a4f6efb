/*
 * Holds channel ids and fixed notification ids shared across push notifications.
 */
package ru.garsario.garsario.core.push

object NotificationIds {
    const val CHANNEL_MESSAGES = "messages"
    /**
     * Kept distinct from the deleted "calls" channel id.
     */
    const val CHANNEL_CALLS = "calls_v2"
    const val CHANNEL_CALL_ONGOING = "chion_call_ongoing"

    // Фиксированный id уведомления входящего звонка.
    const val CALL_NOTIFICATION_ID = 424242

    const val CALL_ONGOING_NOTIFICATION_ID = 7301
}
