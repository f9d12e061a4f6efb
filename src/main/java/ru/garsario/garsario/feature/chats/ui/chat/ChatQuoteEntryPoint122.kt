/*
 * Exposes the SingletonComponent's ChatQuoteResolver122 binding through Hilt, so code can fetch it
 * with EntryPointAccessors.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import ru.garsario.garsario.feature.chats.data.ChatQuoteResolver122

@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface ChatQuoteEntryPoint122 {
    /**
     * Returns the binding registered for ChatQuoteResolver122.
     */
    fun quoteResolver(): ChatQuoteResolver122
}
