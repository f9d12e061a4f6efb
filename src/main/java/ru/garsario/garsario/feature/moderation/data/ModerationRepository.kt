/*
 * Gathers moderation work: pending family requests come through FamiliesRepository, while pending
 * events, announcements and polls come from ModerationApi, one section at a time. Raw JSON objects
 * are parsed into PendingFamily or PendingContent, and items that fail to parse are dropped
 * silently. A socket listener started at construction turns moderation events into a change signal
 * that observers can use to reload the lists.
 */
package ru.garsario.garsario.feature.moderation.data

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.families.data.FamiliesRepository

@Singleton
class ModerationRepository @Inject constructor(
    private val api: ModerationApi,
    private val families: FamiliesRepository,
    socket: SocketService,
    scope: CoroutineScope,
) {
    /**
     * Buffers at most one signal and drops the older one when full, so tryEmit never blocks the
     * socket collector; late subscribers get no replay.
     */
    private val _changes = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST); val changes: SharedFlow<Unit> = _changes.asSharedFlow()
    init { scope.launch { socket.events.collect { if (isModerationEvent(it.name)) _changes.tryEmit(Unit) } } }
    suspend fun pendingFamilies(): List<PendingFamily> = families.pendingFamilies().mapNotNull { runCatching { PendingFamily.fromJson(it) }.getOrNull() }
    suspend fun approveFamily(id: String) { families.approveFamily(id) }
    suspend fun rejectFamily(id: String) { families.rejectFamily(id) }
    // A section that fails to load is skipped; the others are still returned.
    suspend fun pendingContent(): List<PendingContent> { val result = mutableListOf<PendingContent>(); for (kind in ContentKind.entries) { try { api.pending(kind.path).mapNotNullTo(result) { runCatching { PendingContent.fromJson(kind, it) }.getOrNull() } } catch (e: Exception) { } }; return result }
    suspend fun decideContent(item: PendingContent, approve: Boolean) = if (approve) api.approve(item.kind.path, item.id) else api.reject(item.kind.path, item.id)
    /**
     * Only these two event names trigger a change signal.
     */
    companion object { fun isModerationEvent(name: String) = name == "family:request" || name == "moderation:request" }
}
