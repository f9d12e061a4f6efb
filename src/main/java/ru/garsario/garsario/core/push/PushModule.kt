/*
 * Wires push support into the app-wide Hilt graph: DeviceRegistration joins the multibound set of
 * SessionHooks, and DevicesApi is created from the injected Retrofit.
 */
package ru.garsario.garsario.core.push

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import javax.inject.Singleton
import retrofit2.Retrofit
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
abstract class PushModule {

    @Binds @IntoSet
    abstract fun deviceRegistrationHook(impl: DeviceRegistration): SessionHooks

    companion object {
        /**
         * Singleton scope keeps one Retrofit-generated DevicesApi proxy for the whole component.
         */
        @Provides @Singleton
        fun provideDevicesApi(retrofit: Retrofit): DevicesApi = retrofit.create(DevicesApi::class.java)
    }
}
