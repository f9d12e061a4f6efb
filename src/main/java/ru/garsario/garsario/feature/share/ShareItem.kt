package ru.garsario.garsario.feature.share

import java.io.File

/** Поток, скопированный во временный [file]. */
data class ShareItem(
    val file: File,
    val originalName: String?,
    val mime: String?,
    val kind: SharedKind,
)
