/*
 * Suspending sync of a chat's latest data, given a callback reporting whether the request still
 * applies.
 */
package ru.garsario.garsario.core.push

interface PushLatestSync120 {
    suspend fun syncLatest(chatId: String, stillCurrent: () -> Boolean): Boolean
}
