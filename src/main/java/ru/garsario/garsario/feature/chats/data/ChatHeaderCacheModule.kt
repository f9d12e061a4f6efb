package ru.garsario.garsario.feature.chats.data

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet

import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
abstract class ChatHeaderCacheModule {
    /**
     * Adds this cache to the SessionHooks set, so session wipes reach it.
     */
    @Binds @IntoSet
    abstract fun bindHook(impl: ChatHeaderCache): SessionHooks
}
