/*
 * Lists the chat wallpaper modes, each with a storage key and a title shown to the user.
 */
package ru.garsario.garsario.core.theme

/** Режим фона чата. */
enum class ChatWallpaperMode(val key: String, val title: String) {
    Theme("theme", "Фон темы"),
    AutumnLandscape("autumn-landscape", "Осенние горы"),
    Admin("admin", "Фон из админки"),
    Plain("plain", "Без рисунка");

    val supportsMotion: Boolean
        get() = this == Theme || this == AutumnLandscape

    companion object {
        /**
         * Null or unknown keys fall back to Theme, so any stored string yields a mode.
         */
        fun fromKey(key: String?): ChatWallpaperMode =
            entries.firstOrNull { it.key == key } ?: Theme
    }
}
