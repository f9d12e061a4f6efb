/*
 * Turns stories and seen ids into per-author story rings, then builds a single avatar badge from
 * those rings and presence.
 */
package ru.garsario.garsario.ui.avatar

import java.time.Instant

/**
 * Downgrades Seen to Unseen while complete is false; None and Unseen pass through unchanged.
 */
fun avatarCompleteMark(mark: AvatarStoryMark, complete: Boolean) = if (mark == AvatarStoryMark.Seen && !complete) AvatarStoryMark.Unseen else mark

fun avatarStoryMarks(stories: List<AvatarStory>, viewedOwner: String?, seen: Set<String>, owner: String?, hidden: Set<String>, now: Instant, ttlSeconds: Long): Map<String, AvatarStoryMark> = if (owner.isNullOrBlank()) emptyMap() else {
    // Peer seen ids belong to the signed-in owner. A changed owner therefore
    // makes every peer story ringed until that owner has loaded their own view.
    val marked = if (viewedOwner == owner) seen else emptySet()
    // Keeps stories with non-blank ids that are not hidden and not dated after now, and drops
    // expired ones only when ttlSeconds is positive. An author is Unseen if any kept story is
    // unmarked.
    stories.asSequence().filter { it.id.isNotBlank() && it.authorId.isNotBlank() && it.id !in hidden && !it.createdAt.isAfter(now) && (ttlSeconds <= 0 || it.createdAt.plusSeconds(ttlSeconds).isAfter(now)) }.distinctBy { it.id }.groupBy { it.authorId }.mapValues { (_, group) -> if (group.any { it.id !in marked }) AvatarStoryMark.Unseen else AvatarStoryMark.Seen }
}

/**
 * Returns an empty badge unless the badge is eligible and the snapshot owner matches the current
 * owner. The owner never gets an online flag.
 */
fun avatarBadge(userId: String?, owner: String?, snapshotOwner: String?, stories: Map<String, AvatarStoryMark>, online: Set<String>, eligible: Boolean) =
    if (!eligible || userId.isNullOrBlank() || owner == null || snapshotOwner != owner || userId == "heon-system") AvatarBadge()
    else AvatarBadge(stories[userId] ?: AvatarStoryMark.None, userId != owner && online.contains(userId))
