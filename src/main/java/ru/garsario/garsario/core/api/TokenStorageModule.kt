package ru.garsario.garsario.core.api

import dagger.Binds
import dagger.Module

/** Привязка контрактного [TokenStorage] к конкретной [TokenStore]. */
@Module
abstract class TokenStorageModule {
    /**
     * Everything asking for TokenStorage gets the TokenStore binding.
     */
    @Binds
    abstract fun bindTokenStorage(impl: TokenStore): TokenStorage
}
