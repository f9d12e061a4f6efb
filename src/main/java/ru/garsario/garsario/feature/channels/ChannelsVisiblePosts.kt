/*
 * Keeps only posts whose ids the channel rules count as visible.
 */
package ru.garsario.garsario.feature.channels

fun ChannelsViewModel.State.filterVisiblePosts(visible: Set<String>): ChannelsViewModel.State =
  copy(posts = posts.filter { ChannelRules.visiblePost(it.id, visible) })
