/*
 * Holds the owner, per-author story marks and online ids, all empty by default.
 */
package ru.garsario.garsario.ui.avatar

data class BadgeSnapshot(val owner: String? = null, val stories: Map<String, AvatarStoryMark> = emptyMap(), val online: Set<String> = emptySet())
