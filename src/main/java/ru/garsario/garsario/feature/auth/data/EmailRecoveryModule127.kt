/*
 * Hilt singleton bindings that build the recovery API from the shared Retrofit instance and expose
 * InstalledRecoverySession127 as RecoverySession127.
 */
package ru.garsario.garsario.feature.auth.data

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object EmailRecoveryModule127 {
    @Provides @Singleton
    fun api(retrofit: Retrofit): EmailRecoveryApi127 =
        retrofit.create(EmailRecoveryApi127::class.java)

    @Provides @Singleton
    fun session(installed: InstalledRecoverySession127): RecoverySession127 = installed
}
