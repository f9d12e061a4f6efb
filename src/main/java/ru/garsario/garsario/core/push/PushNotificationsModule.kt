/*
 * Adds PushSessionHook to the app-wide set of SessionHooks; PushModule adds DeviceRegistration to
 * the same set, so both are injected together.
 */
package ru.garsario.garsario.core.push

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
abstract class PushNotificationsModule {

    @Binds @IntoSet
    abstract fun pushSessionHook(impl: PushSessionHook): SessionHooks
}
