/*
 * Hilt module in the singleton component that supplies TokenStore wherever TokenStorage is
 * injected, such as in TokenRefresher.
 */
package ru.garsario.garsario.core.api

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Привязка контрактного [TokenStorage] к конкретной [TokenStore]. */
@Module
@InstallIn(SingletonComponent::class)
abstract class TokenStorageModule {
    @Binds
    abstract fun bindTokenStorage(impl: TokenStore): TokenStorage
}
