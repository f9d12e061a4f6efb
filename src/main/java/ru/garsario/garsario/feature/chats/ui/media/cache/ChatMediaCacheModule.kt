/*
 * Binds ChatSentMediaCache as the singleton-scoped SentMediaCache in Hilt, so any injection of
 * SentMediaCache gets the ChatSentMediaCache instance from this package.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import ru.garsario.garsario.feature.chats.data.SentMediaCache

/**
 * Привязывает SentMediaCache к [ChatSentMediaCache] этого пакета.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class ChatMediaCacheModule {
    @Binds
    abstract fun sentMediaCache(impl: ChatSentMediaCache): SentMediaCache
}
