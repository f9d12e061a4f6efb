package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.core.api.ApiErrors

/** Текст ошибки ленты, комментариев и публикации: сообщение сервера или строка о сети. */
fun feedErrorText(e: Throwable?): String = e?.let { ApiErrors.message(it) } ?: ApiErrors.NETWORK

@JvmName("errorText") fun Throwable.feedErrorText(): String = feedErrorText(this)
