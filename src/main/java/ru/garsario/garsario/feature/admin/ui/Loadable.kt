/*
 * A load is Loading, Ready with a value, or Failed with a message; out T lets the Nothing-typed
 * states fit any Loadable<T>.
 */
package ru.garsario.garsario.feature.admin.ui

/** Состояние загрузки для панели администратора. */
sealed interface Loadable<out T> {
    data object Loading : Loadable<Nothing>

    data class Ready<T>(
        val value: T,
    ) : Loadable<T>

    data class Failed(
        val message: String,
    ) : Loadable<Nothing>
}
