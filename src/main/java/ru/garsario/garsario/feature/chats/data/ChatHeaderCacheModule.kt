/*
 * Adds ChatHeaderCache to the Hilt singleton set of SessionHooks, so whatever consumes that set
 * also reaches its data-wipe hooks.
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
abstract class ChatHeaderCacheModule {
    @Binds @IntoSet
    abstract fun bindHook(impl: ChatHeaderCache): SessionHooks
}
