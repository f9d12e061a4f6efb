package ru.garsario.garsario.feature.chats.ui.media.youtube

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
abstract class YouTubeSessionModule113 {
    /**
     * Contributes this hook to the shared SessionHooks set, alongside every other bound hook.
     */
    @Binds @IntoSet abstract fun hook(impl: YouTubeSessionHook113): SessionHooks
}
