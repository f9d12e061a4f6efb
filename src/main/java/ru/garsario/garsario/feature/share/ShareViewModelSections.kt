package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Buckets [chats] into the picker's sections, using the signed-in user's
 * send [activity]. */
internal fun sections(
    chats: List<ChatSummary>,
    activity: Map<String, MyChatActivity>,
    currentUserId: String?,
): ShareSections = ShareRanking.sections(chats, activity, currentUserId)
