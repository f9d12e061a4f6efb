/*
 * Registers a Hilt singleton binding that builds ModerationApi from the injected Retrofit
 * instance, so one API proxy serves the whole app.
 */
package ru.garsario.garsario.feature.moderation.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

@Module @InstallIn(SingletonComponent::class) object ModerationModule { @Provides @Singleton fun provideModerationApi(retrofit: Retrofit): ModerationApi = retrofit.create(ModerationApi::class.java) }
