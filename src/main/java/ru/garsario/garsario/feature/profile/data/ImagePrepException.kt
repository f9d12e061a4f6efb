package ru.garsario.garsario.feature.profile.data

import java.io.IOException

/**
 * Понятный сбой подготовки картинки (не ошибка бэка); для аватара его сообщение
 * показывается как есть ([uploadErrorReason]).
 */
class ImagePrepException(message: String) : IOException(message)
