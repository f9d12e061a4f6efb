package ru.garsario.garsario.core.realtime

import dagger.Binds
import dagger.Module

@Module
abstract class RealtimeModule {
    /**
     * Anyone asking for SocketConnectionState receives the SocketService instance.
     */
    @Binds
    abstract fun bindSocketConnectionState(impl: SocketService): SocketConnectionState
}
