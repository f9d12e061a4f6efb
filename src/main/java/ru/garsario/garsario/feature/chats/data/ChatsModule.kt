/*
 * Hilt module in the singleton component that exposes ChatsApi for injection.
 */
package ru.garsario.garsario.feature.chats.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

/** Предоставляет Retrofit-клиент [ChatsApi]. */
@Module
@InstallIn(SingletonComponent::class)
object ChatsModule {
    @Provides
    @Singleton
    fun provideChatsApi(retrofit: Retrofit): ChatsApi = retrofit.create(ChatsApi::class.java)

}
