/*
 * Builds SettingsApi from the shared Retrofit instance and registers it in the app-wide Hilt graph
 * for AppSettingsRepository to inject.
 */
package ru.garsario.garsario.feature.settings.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object SettingsModule {

    @Provides
    @Singleton
    fun provideSettingsApi(retrofit: Retrofit): SettingsApi =
        retrofit.create(SettingsApi::class.java)
}
