package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * Плоская строка ленты: сообщение, разделитель дня, «печатает…» или индикатор подгрузки.
 */
sealed interface ChatRow {
    /** Стабильный ключ строки для `LazyColumn`. */
    val key: String

    /**
     * seriesStart and seriesEnd both default to true, so a lone message is its own whole series.
     */
    data class Message(
        val message: ChatMessage,
        /** Собственное сообщение или чужое. */
        val mine: Boolean,
        /** Статус доставки (может отсутствовать). */
        val delivery: Delivery?,
        /** Показать имя автора над пузырём. */
        val withWord: Boolean,
        /** Ключ дня, к которому относится сообщение. */
        val dayKey: Int,
        /** Можно ли вынести сообщение в выбор длинным тапом. */
        val selectable: Boolean,
        /** Уже в выборе. */
        val picked: Boolean,
        /** Первое в серии подряд идущих сообщений. */
        val seriesStart: Boolean = true,
        /** Последнее в серии подряд идущих сообщений. */
        val seriesEnd: Boolean = true,
    ) : ChatRow {
        /**
         * LazyColumn needs unique keys, so this id must not repeat among the message rows of one
         * list.
         */
        override val key: String get() = "m:${message.voicePresentationId103}"
    }

    /** Разделитель дня между сообщениями. */
    data class Day(
        val dayKey: Int,
        /** Момент, к которому привязан разделитель. */
        val at: Instant,
        /** Подпись дня. */
        val label: String,
        val check: DayCheck,
        /** День загружен не целиком. */
        val partlyLoaded: Boolean,
        /** Номер повтора одного и того же [dayKey] в списке. */
        val occurrence: Int = 0,
    ) : ChatRow {
        // occurrence в ключе различает несколько разделителей одного дня.
        override val key: String
            get() = if (occurrence == 0) "d:$dayKey" else "d:$dayKey#$occurrence"
    }

    /** «печатает…». Ключ без id. */
    data class Typing(val typers: List<Typer>) : ChatRow {
        /**
         * The key is constant, so a list may hold at most one Typing row.
         */
        override val key: String get() = "typing"
    }

    /** Прогресс подгрузки вверх (индикатор). */
    data object Loader : ChatRow {
        /**
         * The key is constant, so a list may hold at most one Loader row.
         */
        override val key: String get() = "loader"
    }
}
