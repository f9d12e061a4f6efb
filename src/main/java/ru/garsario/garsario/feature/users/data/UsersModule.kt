/*
 * Gives Hilt one app-wide UsersApi, built from the shared Retrofit instance, so it uses that
 * instance's base URL, client and converters.
 */
package ru.garsario.garsario.feature.users.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object UsersModule {
    @Provides @Singleton
    fun provideUsersApi(retrofit: Retrofit): UsersApi = retrofit.create(UsersApi::class.java)
}
