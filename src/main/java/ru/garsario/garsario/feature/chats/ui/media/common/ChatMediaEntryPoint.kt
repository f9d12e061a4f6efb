/*
 * Exposes app-wide singletons from the Hilt SingletonComponent to code that cannot use constructor
 * injection, chiefly composables. rememberChatMedia resolves it from the application context, and
 * callers then pull the repositories, voice player, caches, outbox and upload state, or file
 * opener they need through its accessors. Each call returns whatever binding the singleton graph
 * holds for that type.
 */
package ru.garsario.garsario.feature.chats.ui.media.common

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.MessagesRepository
import ru.garsario.garsario.feature.chats.data.OutboxFailures
import ru.garsario.garsario.feature.chats.data.OutboxFiles
import ru.garsario.garsario.feature.chats.data.UploadProgress
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaDownloads090
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener
import ru.garsario.garsario.feature.chats.ui.media.view.RemoteVideoFrames
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceListeningStore
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer
import ru.garsario.garsario.feature.contacts.data.ContactNames

/**
 * Adding a method here needs a binding for its return type in SingletonComponent; otherwise Hilt
 * fails at build time.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ChatMediaEntryPoint {
    fun calls(): CallEngine
    fun messages(): MessagesRepository
    fun voiceListening(): VoiceListeningStore
    fun voicePlayer(): VoicePlayer
    fun contactNames(): ContactNames
    fun autoMedia(): AutoMediaDownloads090
    fun playerCache(): ChatPlayerCache
    fun outboxFiles(): OutboxFiles
    fun fileOpener(): MediaFileOpener
    fun videoFrames(): RemoteVideoFrames
    fun outboxFailures(): OutboxFailures
    fun uploadProgress(): UploadProgress

    fun auth(): AuthRepository
}
