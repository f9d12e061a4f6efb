/*
 * Supplies the app-wide SafetyApi by having the shared Retrofit instance generate its
 * implementation.
 */
package ru.garsario.garsario.feature.safety.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object SafetyModule {
    @Provides @Singleton
    fun provideSafetyApi(retrofit: Retrofit): SafetyApi = retrofit.create(SafetyApi::class.java)
}
