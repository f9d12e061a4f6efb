package ru.garsario.garsario.feature.statuses.ui

/** Что выбрали в шите «Добавить». */
enum class AddChoice { VideoCamera, VideoGallery, PhotoCamera, PhotoGallery }
