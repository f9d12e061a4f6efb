/*
 * Tracks whether any app activity is started, using the process lifecycle: onStart sets the
 * foreground flag and onStop clears it. The flag stays false until start() has registered the
 * observer, and StateFlow collectors see each change.
 */
package ru.garsario.garsario.core.push

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class AppVisibility @Inject constructor() {
    private val _foreground = MutableStateFlow(false)
    val foreground: StateFlow<Boolean> = _foreground.asStateFlow()
    val isForeground: Boolean get() = _foreground.value

    private val started = AtomicBoolean(false)

    fun start() {
        // Only the first call registers, and later calls return at once, so the observer is never
        // added twice.
        if (started.getAndSet(true)) return
        val register = {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    _foreground.value = true
                }

                override fun onStop(owner: LifecycleOwner) {
                    _foreground.value = false
                }
            })
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            register()
        } else {
            // The lifecycle observer has to be added on the main thread, so a call from another
            // thread posts the registration, and the flag follows the lifecycle only once the main
            // looper runs it.
            Handler(Looper.getMainLooper()).post(register)
        }
    }
}
