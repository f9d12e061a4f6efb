/*
 * Lists the media sheet tabs in order, each with its display title.
 */
package ru.garsario.garsario.feature.chats.ui.info

/** Таб медиа-шита. */
internal enum class MediaTab(val title: String) {
    Media("Медиа"),
    Links("Ссылки"),
    Docs("Документы"),
}
