/*
 * Hilt module that adds VoiceSessionHook to the app-wide set of SessionHooks, so whatever collects
 * that set also runs the voice reset.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
abstract class VoiceSessionModule {
    @Binds
    @IntoSet
    abstract fun bindHook(impl: VoiceSessionHook): SessionHooks
}
