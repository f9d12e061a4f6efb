/*
 * Gives gallery UI code a DataStore for favourite attachments and a composable that fetches the
 * gallery's Hilt entry point from the application graph.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.EntryPointAccessors

/** Локальное избранное вложений ("xion_media_favorites"). */
internal val Context.mediaFavorites by preferencesDataStore("xion_media_favorites")

@Composable
fun rememberGalleryServices(): GalleryEntryPoint {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the entry-point lookup runs once and survives
    // recompositions.
    return remember(context) { EntryPointAccessors.fromApplication(context, GalleryEntryPoint::class.java) }
}
