package ru.garsario.garsario.feature.share

/** Чем закончилась отправка: тост «Отправлено» или переход в единственный чат. */
sealed interface ShareOutcome {
    data object Sent : ShareOutcome
    data class OpenChat(val chatId: String, val title: String?) : ShareOutcome
}
