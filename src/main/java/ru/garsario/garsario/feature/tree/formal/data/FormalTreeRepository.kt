/*
 * Fetches a family's tree through the api and stores the raw JSON on disk under a per-family key,
 * so savedTree can later rebuild the last fetched snapshot. Change requests are submitted, listed,
 * approved and rejected through the same api, with request bodies built here. During construction,
 * a collector on the injected scope filters socket events by name prefix into a buffered shared
 * flow. Consumers can narrow those events to one family with concernsFamily.
 */
package ru.garsario.garsario.feature.tree.formal.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService

/**
 * Data access for the formal tree and its change requests.
 *
 * Realtime: subscribes to the socket events whose name starts with `tree` and re-emits them as [changes].
 */
@Singleton
class FormalTreeRepository @Inject constructor(
    private val api: FormalTreeApi,
    socket: SocketService,
    scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {

    /** `tree*` socket events. */
    val changes: SharedFlow<SocketEvent>

    /**
     * With replay 0, a subscriber sees only events emitted after it subscribes. With DROP_OLDEST
     * and 16 extra slots, tryEmit never fails; a slow collector instead loses its oldest buffered
     * events.
     */
    private val _changes = MutableSharedFlow<SocketEvent>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        changes = _changes.asSharedFlow()
        scope.launch {
            // tryEmit does not suspend, so a backlog of tree events never stalls collection of the
            // socket stream.
            socket.events.collect { e -> if (isTreeEvent(e.name)) _changes.tryEmit(e) }
        }
    }

    suspend fun getTree(familyId: String): FamilyTree {
        val obj = api.tree(familyId)
        // Parsing happens before the disk write, so if fromJson throws, nothing is cached and
        // savedTree keeps the previous snapshot.
        val tree = FamilyTree.fromJson(obj)
        disk.write(treeKey(familyId), obj)
        return tree
    }

    /** Last fetched snapshot for [familyId], or null. */
    suspend fun savedTree(familyId: String): FamilyTree? =
        disk.readObject(treeKey(familyId))?.let { runCatching { FamilyTree.fromJson(it) }.getOrNull() }

    /**
     * Family "f1" maps to key "tree_f1"; getTree and savedTree must share this key.
     */
    private fun treeKey(familyId: String) = "tree_$familyId"

    suspend fun suggestMatches(familyId: String, nameParts: kotlinx.serialization.json.JsonObject): List<kotlinx.serialization.json.JsonObject> =
        api.suggest(familyId, nameParts)

    suspend fun submitChange(familyId: String, kind: String, payload: kotlinx.serialization.json.JsonObject) {
        api.submit(familyId, buildJsonObject {
            put("kind", kind)
            put("payload", payload)
        })
    }

    /**
     * Entries that fail to parse are dropped silently, so the list may be shorter than the api
     * response.
     */
    suspend fun myRequests(familyId: String? = null): List<TreeChangeRequest> =
        api.mine(familyId).mapNotNull { runCatching { TreeChangeRequest.fromJson(it) }.getOrNull() }

    /** Editors review queue. */
    suspend fun pending(familyId: String): List<TreeChangeRequest> =
        api.pending(familyId).mapNotNull { runCatching { TreeChangeRequest.fromJson(it) }.getOrNull() }

    suspend fun approve(requestId: String, note: String? = null) {
        api.approve(requestId, noteBody(note))
    }

    suspend fun reject(requestId: String, note: String? = null) {
        api.reject(requestId, noteBody(note))
    }

    private fun noteBody(note: String?) = buildJsonObject {
        // The "note" key is always sent, as JsonNull when no note is given.
        if (note != null) put("note", note) else put("note", kotlinx.serialization.json.JsonNull)
    }

    companion object {
        fun isTreeEvent(name: String): Boolean = name.startsWith("tree")

        /** An event whose `data.familyId` is a string naming a different family is not ours.
         *  Events with no string familyId (or a matching one) pass. */
        fun concernsFamily(e: SocketEvent, familyId: String): Boolean {
            // For familyId "f1": data {"familyId":"f2"} gives false, {"familyId":"f1"} gives true,
            // and {"familyId":5} or non-object data gives true.
            val evFamily = (e.data as? JsonObject)?.get("familyId") ?: return true
            val prim = evFamily as? JsonPrimitive ?: return true
            if (!prim.isString) return true
            return prim.content == familyId
        }
    }
}
