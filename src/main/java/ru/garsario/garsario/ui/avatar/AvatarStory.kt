/*
 * Holds one story with its author and creation time.
 */
package ru.garsario.garsario.ui.avatar

import java.time.Instant

data class AvatarStory(val id: String, val authorId: String, val createdAt: Instant)
