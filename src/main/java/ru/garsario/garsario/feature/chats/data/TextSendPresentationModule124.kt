/*
 * Adds the singleton text-send tracker to the SessionHooks set, so session wipes also clear its
 * map.
 */
package ru.garsario.garsario.feature.chats.data

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
abstract class TextSendPresentationModule124 {
    @Binds @IntoSet
    abstract fun sessionHook(impl: TextSendPresentation124): SessionHooks
}
