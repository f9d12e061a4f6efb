package ru.garsario.garsario.ui.avatar

/** Story mark and online indicator shown on an avatar. */
data class AvatarBadge(
    val stories: AvatarStoryMark = AvatarStoryMark.None,
    val online: Boolean = false,
)
