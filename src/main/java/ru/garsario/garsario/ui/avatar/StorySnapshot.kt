package ru.garsario.garsario.ui.avatar

/**
 * Equality depends only on owner.
 */
private data class StorySnapshot(val owner: String? = null)
