/*
 * Provides one app-wide PollsApi that Retrofit builds from the injected Retrofit instance.
 */
package ru.garsario.garsario.feature.voting.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object PollsModule {
    @Provides
    @Singleton
    fun providePollsApi(retrofit: Retrofit): PollsApi = retrofit.create(PollsApi::class.java)
}
