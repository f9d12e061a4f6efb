package ru.garsario.garsario.feature.chats.ui.media.view

/** Прогресс загрузки; [fraction] = null — доля пока неизвестна. */
class Upload(val fraction: Float?)
