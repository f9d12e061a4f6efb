/*
 * Turns a list index into a lazy-list key by passing the index and the item at that index to key.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class SubgroupKeyFunction(
  private val key: (Int, ChatSummary) -> Any,
  private val items: List<ChatSummary>,
) : (Int) -> Any {
  override operator fun invoke(index: Int): Any {
    return key.invoke(index, items[index])
  }
}
