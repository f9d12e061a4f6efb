/*
 * Holds only the owner, which is null by default.
 */
package ru.garsario.garsario.ui.avatar

internal data class StorySnapshot(val owner: String? = null)
