package ru.garsario.garsario.feature.feed.data

import kotlinx.coroutines.coroutineScope

/** Выполняет [block] в собственной области сопрограмм и возвращает его результат. */
internal suspend fun <T> inApp(block: suspend () -> T): T = coroutineScope { block() }
