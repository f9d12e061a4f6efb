/*
 * Hilt installs this in the singleton component, so one StatusesApi is built and shared
 * everywhere.
 */
package ru.garsario.garsario.feature.statuses.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

// DI-модуль статусов: даёт [StatusesApi], созданный из общего [Retrofit].
@Module
@InstallIn(SingletonComponent::class)
object StatusesModule {
    /**
     * Builds the implementation from the shared Retrofit's base URL and converters.
     */
    @Provides
    @Singleton
    fun provideStatusesApi(retrofit: Retrofit): StatusesApi =
        retrofit.create(StatusesApi::class.java)
}
