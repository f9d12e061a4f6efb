package ru.garsario.garsario.core.update

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Приложение на экране — отпустить отложенное; ушло с экрана — только снять флаг. */
class StartUpdateObserver internal constructor(private val service: UpdateService) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        // The flag is set first, so onStoreForeground already sees the app as visible.
        service.foreground = true
        service.onStoreForeground()
    }
    override fun onStop(owner: LifecycleOwner) { service.foreground = false }
}
