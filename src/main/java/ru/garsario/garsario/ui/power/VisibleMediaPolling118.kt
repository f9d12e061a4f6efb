/*
 * Calls tick roughly every 250 ms while resumed; repeatOnLifecycle cancels the loop below resumed
 * and restarts it afterwards.
 */
package ru.garsario.garsario.ui.power

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

suspend fun Lifecycle.pollVisibleMedia118(tick: () -> Unit) {
    repeatOnLifecycle(Lifecycle.State.RESUMED) {
        while (true) {
            tick()
            delay(250)
        }
    }
}
