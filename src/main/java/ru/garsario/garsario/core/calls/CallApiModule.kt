/*
 * Wires the call engine's contracts to concrete classes in the singleton Hilt component. It also
 * supplies the values that have no class to bind: the clock, the main dispatcher, the media
 * backend and the ICE Retrofit service. A request for CallApi goes through CallEngine to
 * CallSessionCoordinator, so both contracts resolve to the same implementation class.
 * CallSessionHook joins the SessionHooks set that other modules also contribute to, so it is
 * notified together with them. The media backend is chosen from a system property, read when that
 * singleton is first created.
 */
package ru.garsario.garsario.core.calls

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import retrofit2.Retrofit
import ru.garsario.garsario.core.calls.audio.AndroidCallAudio
import ru.garsario.garsario.core.calls.engine.AuthCallIdentity
import ru.garsario.garsario.core.calls.engine.CallAudioControl
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallIdentity
import ru.garsario.garsario.core.calls.engine.CallMainDispatcher
import ru.garsario.garsario.core.calls.engine.CallNetSource
import ru.garsario.garsario.core.calls.engine.CallPermissionsGate
import ru.garsario.garsario.core.calls.engine.CallPrefs
import ru.garsario.garsario.core.calls.engine.CallRoomInfo
import ru.garsario.garsario.core.calls.engine.CallServiceControl
import ru.garsario.garsario.core.calls.engine.CallSessionCoordinator
import ru.garsario.garsario.core.calls.engine.CallSessionHook
import ru.garsario.garsario.core.calls.engine.CallSignaling
import ru.garsario.garsario.core.calls.engine.CallSoundControl
import ru.garsario.garsario.core.calls.engine.CallsIceApi
import ru.garsario.garsario.core.calls.engine.ChatCallRooms
import ru.garsario.garsario.core.calls.engine.LocalCallPrefs
import ru.garsario.garsario.core.calls.engine.NetWatchCallNet
import ru.garsario.garsario.core.calls.engine.ProximityControl
import ru.garsario.garsario.core.calls.engine.RtcBackend
import ru.garsario.garsario.core.calls.engine.SocketCallSignaling
import ru.garsario.garsario.core.calls.engine.WebRtcBackend
import ru.garsario.garsario.core.calls.service.CallPermissions
import ru.garsario.garsario.core.calls.service.CallServiceController
import ru.garsario.garsario.core.calls.service.ProximityScreenLock
import ru.garsario.garsario.core.calls.sound.CallSounds
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.stubs.StubRtcBackend

/**
 * Связывает контракты движка звонков с их реализациями и предоставляет
 * часы, диспетчер и Retrofit-контракт сервера ICE.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class CallApiModule {

    @Binds abstract fun bindCallApi(engine: CallEngine): CallApi

    @Binds abstract fun bindCallEngine(impl: CallSessionCoordinator): CallEngine

    @Binds abstract fun bindSignaling(impl: SocketCallSignaling): CallSignaling

    @Binds abstract fun bindRooms(impl: ChatCallRooms): CallRoomInfo

    @Binds abstract fun bindPrefs(impl: LocalCallPrefs): CallPrefs

    @Binds abstract fun bindSounds(impl: CallSounds): CallSoundControl

    @Binds abstract fun bindPermissions(impl: CallPermissions): CallPermissionsGate

    @Binds abstract fun bindService(impl: CallServiceController): CallServiceControl

    @Binds abstract fun bindProximity(impl: ProximityScreenLock): ProximityControl

    @Binds abstract fun bindAudio(impl: AndroidCallAudio): CallAudioControl

    @Binds abstract fun bindNet(impl: NetWatchCallNet): CallNetSource

    @Binds abstract fun bindIdentity(impl: AuthCallIdentity): CallIdentity

    /** Добавляет хук звонков в мультибайндинг [SessionHooks]. */
    @Binds @IntoSet abstract fun bindSessionHook(impl: CallSessionHook): SessionHooks

    /**
     * The provider methods sit in the companion so Dagger can call them without an instance of the
     * abstract module. provideClock and provideCallDispatcher are unscoped and run on each
     * injection. provideRtc takes a Provider, so WebRtcBackend is built only when
     * AppConfig.SERVER_PROPERTY is absent; any value of that property selects StubRtcBackend
     * instead. Because provideRtc and provideIceApi are singletons, the property check and
     * retrofit.create run once per component.
     */
    companion object {
        /** Часы движка — `System.currentTimeMillis()`. */
        @Provides
        fun provideClock(): CallClock = CallClock { System.currentTimeMillis() }

        /** Диспетчер звонков — `Dispatchers.Main.immediate`. */
        @Provides
        @CallMainDispatcher
        fun provideCallDispatcher(): CoroutineDispatcher = Dispatchers.Main.immediate

        /**
         * WebRTC's native library loads only on a device. A run pointed at the stub server on this
         * machine ([AppConfig.SERVER_PROPERTY], set by the tests and the start command) gets its
         * stand-in, so the call engine's signalling runs for real without media.
         */
        @Provides
        @Singleton
        fun provideRtc(webRtc: Provider<WebRtcBackend>): RtcBackend =
            if (System.getProperty(AppConfig.SERVER_PROPERTY) == null) webRtc.get() else StubRtcBackend()

        /** Retrofit-контракт сервера ICE. */
        @Provides
        @Singleton
        fun provideIceApi(retrofit: Retrofit): CallsIceApi =
            retrofit.create(CallsIceApi::class.java)
    }
}
