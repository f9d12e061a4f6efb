package ru.garsario.garsario.core.realtime

import kotlinx.coroutines.flow.Flow

/** Узкий интерфейс состояния соединения, реализуемый SocketService. */
interface SocketConnectionState {
    val connectionChanges: Flow<Unit>
    /**
     * connectionChanges emits only Unit, so after each emission the current state has to be read
     * here.
     */
    val isConnected: Boolean

    /** По умолчанию ничего не делает и возвращает false. */
    fun recoverStoppedConnection126(stillForeground: () -> Boolean): Boolean = false
}
