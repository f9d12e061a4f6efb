package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.CommonGroup
import ru.garsario.garsario.feature.chats.data.GroupLeave093Rules
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo
import ru.garsario.garsario.feature.profile.data.PublicCard

/** Снимок состояния экрана информации о чате. */
data class ChatInfoUiState(
    val info: ChatInfo,
    val menu: InfoMenu,
    val me: UserModel? = null,
    val presence: String? = null,
    val card: PublicCard? = null,
    val cardLoading: Boolean = false,
    val inChatList: Boolean = false,
    val muted: Boolean = false,
    val pinned: Boolean = false,
    val favorite: Boolean = false,
    val peerBlocked: Boolean = false,
    val mediaCount: Int? = null,
    val starredCount: Int = 0,
    /** Полный список участников, или null пока ещё не получен / недоступен. */
    val members: ChatMembers? = null,
    val membersLoading: Boolean = false,
    /** Загрузка [members] не удалась. */
    val membersUnavailable: Boolean = false,
    /** Число участников, известное заранее, или 0 если неизвестно. */
    val membersCountHint: Int = 0,
    val common: List<CommonGroup>? = null,
    val exporting: Boolean = false,
    val avatarUploading: Boolean = false,
    /** Показан диалог подтверждения выхода из группы. */
    val leaveConfirming: Boolean = false,
    val leavingGroup: Boolean = false,
    val leaveError: String? = null,
    /** Пользователь вышел из группы. */
    val groupLeft: Boolean = false,
) {
    /** Число участников: размер полного списка [members], если он загружен, иначе [membersCountHint]. */
    val membersCount: Int
        get() = members?.members?.size ?: membersCountHint

    /** Сменить аватар группы могут только владелец и админ. */
    val canChangeGroupAvatar: Boolean
        get() = menu.kind == InfoKind.Group && members?.myRole in setOf("owner", "admin")

    /** Можно ли выйти из группы: ещё не вышли, пользователь известен и чат подходит по [GroupLeave093Rules]. */
    val canLeaveGroup: Boolean
        get() = !groupLeft && me != null && GroupLeave093Rules.eligible(
            type = info.type,
            systemKey = info.systemKey,
            familyId = info.familyId,
            inChatList = inChatList,
        )
}
