/*
 * Adapts a per-item key function into a lookup by index over items.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private fun RecentMediaKey(
    key: (LibraryMedia) -> Any?,
    items: List<LibraryMedia>,
): (Int) -> Any? = { index -> key(items[index]) }
