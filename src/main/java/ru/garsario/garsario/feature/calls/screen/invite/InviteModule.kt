/*
 * Hilt singleton module that binds InvitePeopleSource to ServerInvitePeopleSource and builds
 * InviteHistoryApi once from the shared Retrofit instance.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

/** Привязка источника людей для приглашения и API истории звонков. */
@Module
@InstallIn(SingletonComponent::class)
abstract class InviteModule {

    @Binds
    abstract fun bindInvitePeopleSource(
        impl: ServerInvitePeopleSource
    ): InvitePeopleSource

    /**
     * Provides methods sit in the companion because the abstract module class is never
     * instantiated.
     */
    companion object {
        @Provides
        @Singleton
        fun provideInviteHistoryApi(retrofit: Retrofit): InviteHistoryApi =
            retrofit.create(InviteHistoryApi::class.java)
    }
}
