package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Качество вывода фото: Standard — ≤1600px, качество 80;
 * HD — ≤3840px по длинной стороне, качество 90.
 */
enum class PhotoQuality(val maxSide: Int, val quality: Int) {
    Standard(1600, 80),
    Hd(3840, 90),
    ;

    companion object {
        /**
         * false always gives Standard.
         */
        fun of(hd: Boolean): PhotoQuality = if (hd) Hd else Standard
    }
}
