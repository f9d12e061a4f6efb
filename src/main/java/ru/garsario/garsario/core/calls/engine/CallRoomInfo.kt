package ru.garsario.garsario.core.calls.engine

// Узкое окно движка к данным о комнатах.
interface CallRoomInfo {
    // True ⇔ комната — личный диалог (по уже известным данным).
    fun isDirect(roomId: String): Boolean

    // То же, но может дозапросить данные о комнате.
    suspend fun resolveDirect(roomId: String): Boolean
}
