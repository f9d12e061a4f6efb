/*
 * Hilt entry point exposing ContactPreviewLoader103 from the singleton component to code without
 * constructor injection.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ContactPreviewEntryPoint103 {
    fun contactPreview103(): ContactPreviewLoader103
}
