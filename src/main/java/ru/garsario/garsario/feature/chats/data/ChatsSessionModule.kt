/*
 * Adds four chats-feature stores to the Hilt multibound Set<SessionHooks> in the singleton
 * component, so whatever injects that set receives them.
 */
package ru.garsario.garsario.feature.chats.data

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceListeningStore

/**
 * Multibound [SessionHooks] for the chats feature's session-scoped stores.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class ChatsSessionModule {

    @Binds @IntoSet
    abstract fun outboxHook(impl: ChatOutbox): SessionHooks

    @Binds @IntoSet
    abstract fun outboxFailuresHook(impl: OutboxFailures): SessionHooks

    @Binds @IntoSet
    abstract fun historyBoundaryHook(impl: HistorySyncBoundary): SessionHooks

    @Binds @IntoSet
    abstract fun voiceListeningHook(impl: VoiceListeningStore): SessionHooks
}
