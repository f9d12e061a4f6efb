package ru.garsario.garsario.feature.share

import android.net.Uri

/** Поток из интента шеринга и MIME, заявленный отправителем. */
data class SharedStream(val uri: Uri, val mime: String?)
