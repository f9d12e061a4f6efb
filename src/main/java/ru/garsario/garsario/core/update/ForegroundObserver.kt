/*
 * Mirrors the lifecycle owner's started state into the service's foreground flag and calls
 * onForeground on each start.
 */
package ru.garsario.garsario.core.update

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Следит за переходами процесса на передний план и назад. */
class ForegroundObserver(private val service: UpdateService) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        // Set before onForeground, so that callback already sees foreground as true.
        service.foreground = true
        service.onForeground()
    }

    override fun onStop(owner: LifecycleOwner) {
        service.foreground = false
    }
}
