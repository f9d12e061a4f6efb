package ru.garsario.garsario.feature.families.ui

/** Состояние загрузки данных. */
sealed interface LoadState<out T> {
    /**
     * Nothing lets Loading and Failed serve as any LoadState<T>.
     */
    data object Loading : LoadState<Nothing>
    data class Ready<T>(val value: T) : LoadState<T>
    data class Failed(val message: String) : LoadState<Nothing>
}

/** Значение готового состояния или `null`, пока грузится или при ошибке. */
fun <T> LoadState<T>.getValueOrNull(): T? = (this as? LoadState.Ready<T>)?.value
