package ru.garsario.garsario.feature.voting.data

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
object PollsModule {
    /**
     * Singleton scope means one Retrofit-generated proxy is shared across the graph.
     */
    @Provides
    @Singleton
    fun providePollsApi(retrofit: Retrofit): PollsApi = retrofit.create(PollsApi::class.java)
}
