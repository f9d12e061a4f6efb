/*
 * Adds ContactPreviewSessionHook103 to the Hilt multibound set of SessionHooks, so whatever
 * consumes that set also calls the contact preview hook.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
@InstallIn(SingletonComponent::class)
abstract class ContactPreviewModule103 {
    @Binds @IntoSet
    abstract fun bindHook(impl: ContactPreviewSessionHook103): SessionHooks
}
