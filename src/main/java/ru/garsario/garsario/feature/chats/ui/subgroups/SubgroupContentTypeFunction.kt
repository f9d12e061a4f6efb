/*
 * Maps a list index to a content type: it reads the item at that index, so an out-of-range index
 * throws, then returns null.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class SubgroupContentTypeFunction(
  private val items: List<ChatSummary>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? {
    val it = items[index]
    return null
  }
}
