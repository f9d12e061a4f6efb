/*
 * Registers chat screen dependencies app-wide, binding DefaultChatScreenGateway as
 * ChatScreenGateway and creating ChatScreenApi from the injected Retrofit.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
abstract class ChatScreenModule {
    /**
     * Binding needs no body; requests for ChatScreenGateway receive the injected implementation.
     */
    @Binds
    abstract fun bindGateway(impl: DefaultChatScreenGateway): ChatScreenGateway

    companion object {
        /**
         * Singleton scope makes Retrofit build one proxy for the app.
         */
        @Provides
        @Singleton
        fun provideChatScreenApi(retrofit: Retrofit): ChatScreenApi = retrofit.create(ChatScreenApi::class.java)
    }
}
