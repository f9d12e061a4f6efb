package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.IOException

/** Ошибка медиа, после которой повтор не выполняется. */
class NonRetryableMedia090(message: String) : IOException(message)
