/*
 * Gives the app one EventsApi, whose implementation the shared Retrofit instance generates from
 * the interface annotations.
 */
package ru.garsario.garsario.feature.events.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

/**
 * Биндинги модуля событий (HTTP-слой).
 */
@Module
@InstallIn(SingletonComponent::class)
object EventsModule {

    /**
     * Singleton scope reuses one generated proxy.
     */
    @Provides
    @Singleton
    fun provideEventsApi(retrofit: Retrofit): EventsApi = retrofit.create(EventsApi::class.java)
}
