package ru.garsario.garsario.feature.statuses.ui

/** Что выбрали в шите «Добавить». */
internal enum class AddChoice { VideoCamera, VideoGallery, PhotoCamera, PhotoGallery }
