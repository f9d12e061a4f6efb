package ru.garsario.garsario.core.update

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * `@Provides` для [StoreUpdater]: всегда [NoStoreUpdater], обновление через магазин не используется.
 */
@Module
@InstallIn(SingletonComponent::class)
object StoreUpdaterModule {
    /**
     * Singleton scope, so every injection point shares one updater and its state.
     */
    @Provides
    @Singleton
    fun storeUpdater(): StoreUpdater = NoStoreUpdater
}
