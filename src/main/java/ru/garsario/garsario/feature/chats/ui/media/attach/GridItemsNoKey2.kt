/*
 * Returns null for every input, whatever item it is given.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

val GridItemsNoKey2: (Any?) -> Any? = { item: Any? -> null }
