package ru.garsario.garsario.feature.chats.data

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Binds [ReadStateCache] into the session hooks so the read-state watermarks
 * are wiped on logout. */
@Module
@InstallIn(SingletonComponent::class)
abstract class ReadStateCacheModule {
    /**
     * Adds one element to the SessionHooks set; other hooks are bound separately.
     */
    @Binds
    @IntoSet
    abstract fun bindHook(impl: ReadStateCache): SessionHooks
}
