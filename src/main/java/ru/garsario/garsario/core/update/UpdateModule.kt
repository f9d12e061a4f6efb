/*
 * Binds UpdateApi as a Hilt singleton, built from the app-wide Retrofit, so every injection point
 * shares one proxy.
 */
package ru.garsario.garsario.core.update

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

/** Hilt-модуль для in-app апдейтера garsario: создаёт [UpdateApi] из [Retrofit]. */
@Module
@InstallIn(SingletonComponent::class)
object UpdateModule {
    /**
     * With singleton scope, retrofit.create runs only once, and the proxy uses the injected
     * Retrofit's base URL and converters.
     */
    @Provides
    @Singleton
    fun provideUpdateApi(retrofit: Retrofit): UpdateApi =
        retrofit.create(UpdateApi::class.java)
}
