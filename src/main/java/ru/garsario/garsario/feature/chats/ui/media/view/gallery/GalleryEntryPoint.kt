package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import ru.garsario.garsario.feature.chats.data.MessagesRepository

/**
 * Hilt entry point giving the media viewer access to its dependencies from a `Context`
 * via `EntryPointAccessors`.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface GalleryEntryPoint {
    /**
     * Resolved from the singleton component, so these accessors draw only on application-level
     * bindings.
     */
    fun files(): GalleryFiles

    fun messages(): MessagesRepository

    fun favorites(): MediaFavorites
}
