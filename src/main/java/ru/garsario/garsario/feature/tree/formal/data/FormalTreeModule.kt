/*
 * Supplies Hilt with one app-wide FormalTreeApi created by the injected Retrofit, so its base URL
 * and client come from there.
 */
package ru.garsario.garsario.feature.tree.formal.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import retrofit2.Retrofit
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object FormalTreeModule {
    @Provides @Singleton
    fun provideFormalTreeApi(retrofit: Retrofit): FormalTreeApi = retrofit.create(FormalTreeApi::class.java)
}
