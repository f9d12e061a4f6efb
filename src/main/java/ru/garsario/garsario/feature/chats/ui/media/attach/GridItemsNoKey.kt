/*
 * Item lambda that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

val GridItemsNoKey: (Any?) -> Any? = { item: Any? -> null }
