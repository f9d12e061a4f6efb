package ru.garsario.garsario.feature.calls.log

/**
 * Направление звонка для списка.
 */
enum class CallDirection { Made, Received, Missed, MissedOutgoing }
