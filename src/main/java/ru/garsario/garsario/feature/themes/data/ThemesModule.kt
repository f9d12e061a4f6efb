/*
 * Hilt module that builds one app-wide ThemesApi from the shared Retrofit instance.
 */
package ru.garsario.garsario.feature.themes.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object ThemesModule {
    /**
     * Singleton scope means retrofit.create runs once per component.
     */
    @Provides @Singleton
    fun provideThemesApi(retrofit: Retrofit): ThemesApi = retrofit.create(ThemesApi::class.java)
}
