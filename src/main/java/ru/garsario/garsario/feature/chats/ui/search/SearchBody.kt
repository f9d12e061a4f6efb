package ru.garsario.garsario.feature.chats.ui.search

/** Что показать в теле экрана поиска в зависимости от состояния. */
sealed interface SearchBody {
    data object Searching : SearchBody
    data object Hint : SearchBody
    data object Results : SearchBody
    /**
     * Holds the searched query, which may differ from the current input.
     */
    data class NothingFound(val query: String) : SearchBody
    data class Failed(val text: String) : SearchBody
}
