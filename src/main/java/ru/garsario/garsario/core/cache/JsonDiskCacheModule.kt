package ru.garsario.garsario.core.cache

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Добавляет дисковый кеш ([JsonDiskCache]) в мультибайндинг [SessionHooks],
 * чтобы он узнавал о выходе из сессии.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class JsonDiskCacheModule {

    /**
     * IntoSet adds this hook alongside the others in the SessionHooks set rather than replacing
     * them.
     */
    @Binds
    @IntoSet
    abstract fun bindHook(impl: JsonDiskCache): SessionHooks
}
