/*
 * Hilt module that gives the app one AnnouncementsApi, created from the shared Retrofit instance
 * it receives as a dependency.
 */
package ru.garsario.garsario.feature.announcements.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object AnnouncementsModule {
    @Provides @Singleton
    fun provideAnnouncementsApi(retrofit: Retrofit): AnnouncementsApi =
        retrofit.create(AnnouncementsApi::class.java)
}
