/*
 * Hilt binding that hands out the singleton SocketService wherever SocketConnectionState is
 * injected.
 */
package ru.garsario.garsario.core.realtime

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class RealtimeModule {
    @Binds
    abstract fun bindSocketConnectionState(impl: SocketService): SocketConnectionState
}
