package ru.garsario.garsario.feature.events.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

/**
 * Биндинги модуля событий (HTTP-слой).
 */
@Module
object EventsModule {

    /**
     * One EventsApi instance per component, built from the provided Retrofit.
     */
    @Provides
    @Singleton
    fun provideEventsApi(retrofit: Retrofit): EventsApi = retrofit.create(EventsApi::class.java)
}
