/*
 * Builds the single ChatInfoApi instance from the app's shared Retrofit, so its endpoints use that
 * client's base URL and configuration.
 */
package ru.garsario.garsario.feature.chats.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object ChatInfoModule {
    @Provides @Singleton
    fun provideChatInfoApi(retrofit: Retrofit): ChatInfoApi = retrofit.create(ChatInfoApi::class.java)
}
