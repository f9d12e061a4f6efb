package ru.garsario.garsario.feature.themes.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object ThemesModule {
    /**
     * Singleton scope makes Retrofit build the API proxy once per component.
     */
    @Provides @Singleton
    fun provideThemesApi(retrofit: Retrofit): ThemesApi = retrofit.create(ThemesApi::class.java)
}
