package ru.garsario.garsario.feature.chats.ui.media.attach

/** диалоги при отборе вложений. */
sealed interface AttachDialog {
    /** файл больше лимита. */
    data class FileTooBig(val bytes: Long) : AttachDialog

    /** видео тяжелее лимита. */
    data class VideoTooHeavy(val bytes: Long) : AttachDialog
}
