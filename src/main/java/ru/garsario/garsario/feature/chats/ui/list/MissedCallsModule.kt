/*
 * Registers a Hilt module in the singleton component that builds the MissedCallsApi implementation
 * from the Retrofit instance supplied by the graph.
 */
package ru.garsario.garsario.feature.chats.ui.list

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

/**
 * DI список-экрана: провайдер [MissedCallsApi].
 */
@Module
@InstallIn(SingletonComponent::class)
object MissedCallsModule {

    /**
     * Singleton scope, so every injection point shares one Retrofit-generated proxy.
     */
    @Provides
    @Singleton
    fun provideMissedCallsApi(retrofit: Retrofit): MissedCallsApi =
        retrofit.create(MissedCallsApi::class.java)
}
