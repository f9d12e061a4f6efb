/*
 * Immutable subgroup screen state; the defaults give an empty query and list, with creation
 * allowed and not in progress.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.feature.chats.data.ChatSummary

data class SubgroupsUiState(
  val query: String = "",
  val subgroups: List<ChatSummary> = emptyList(),
  val canCreate: Boolean = true,
  val creating: Boolean = false,
)
