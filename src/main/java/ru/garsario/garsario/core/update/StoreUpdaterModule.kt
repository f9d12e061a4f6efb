package ru.garsario.garsario.core.update

import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * `@Provides` для [StoreUpdater]: всегда [NoStoreUpdater], обновление через магазин не используется.
 */
@Module
object StoreUpdaterModule {
    /**
     * Singleton scope, so every injection point shares one updater and its state.
     */
    @Provides
    @Singleton
    fun storeUpdater(): StoreUpdater = NoStoreUpdater
}
