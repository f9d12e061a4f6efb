/*
 * Supplies milliseconds since boot, sleep included, as a plain function.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import android.os.SystemClock

internal object ElapsedRealtimeFunction : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
