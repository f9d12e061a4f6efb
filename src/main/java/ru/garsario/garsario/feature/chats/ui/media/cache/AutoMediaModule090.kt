/*
 * Adds the auto-download session hook to Hilt's multibound set of session hooks, so manual logout
 * and local data wipes reach the downloader.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet

import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Adds [AutoMediaSessionHook090] to the set of [SessionHooks]. */
@Module
@InstallIn(SingletonComponent::class)
abstract class AutoMediaModule090 {
    @Binds @IntoSet
    abstract fun bindHook(impl: AutoMediaSessionHook090): SessionHooks
}
