package ru.garsario.garsario.core.push

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
abstract class PushNotificationsModule {

    /**
     * Contributes PushSessionHook as one more element of the SessionHooks set.
     */
    @Binds @IntoSet
    abstract fun pushSessionHook(impl: PushSessionHook): SessionHooks
}
