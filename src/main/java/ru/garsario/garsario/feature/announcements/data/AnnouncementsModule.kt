package ru.garsario.garsario.feature.announcements.data

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object AnnouncementsModule {
    /**
     * One Retrofit proxy is shared by every injection site.
     */
    @Provides @Singleton
    fun provideAnnouncementsApi(retrofit: Retrofit): AnnouncementsApi =
        retrofit.create(AnnouncementsApi::class.java)
}
