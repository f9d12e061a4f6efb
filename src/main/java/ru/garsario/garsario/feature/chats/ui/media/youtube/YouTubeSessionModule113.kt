/*
 * Adds YouTubeSessionHook113 to the Hilt singleton set of SessionHooks, so whatever consumes that
 * set runs its logout and wipe callbacks.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
abstract class YouTubeSessionModule113 {
    @Binds @IntoSet abstract fun hook(impl: YouTubeSessionHook113): SessionHooks
}
