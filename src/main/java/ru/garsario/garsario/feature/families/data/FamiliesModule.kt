/*
 * Hilt module that builds FamiliesApi once for the singleton component from the shared Retrofit
 * instance, so every injection point receives the same proxy.
 */
package ru.garsario.garsario.feature.families.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object FamiliesModule {
    @Provides
    @Singleton
    fun provideFamiliesApi(retrofit: Retrofit): FamiliesApi = retrofit.create(FamiliesApi::class.java)
}
