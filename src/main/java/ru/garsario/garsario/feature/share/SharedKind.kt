package ru.garsario.garsario.feature.share

/** Как обращаться с присланным потоком: фото сжимается, видео перекодируется, остальное — файл. */
enum class SharedKind { File, Image, Video }
