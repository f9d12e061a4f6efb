/*
 * Adapts a per-item content type function into a lookup by index over items.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private fun RecentMediaContentType(
    contentType: (LibraryMedia) -> Any?,
    items: List<LibraryMedia>,
): (Int) -> Any? = { index -> contentType(items[index]) }
