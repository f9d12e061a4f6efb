/*
 * Provides a single FeedApi for the whole app, which Retrofit builds from the interface's
 * annotations.
 */
package ru.garsario.garsario.feature.feed.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object FeedModule {
    /**
     * Singleton scope means every injection point shares this one generated proxy.
     */
    @Provides
    @Singleton
    fun provideFeedApi(retrofit: Retrofit): FeedApi = retrofit.create(FeedApi::class.java)
}
