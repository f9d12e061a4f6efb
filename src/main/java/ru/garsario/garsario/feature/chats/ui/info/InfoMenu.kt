/*
 * Decides which info sections and pill actions a chat shows, from its ChatInfo, the viewer's role
 * and id, and whether it sits in the chat list. The companion's of first classifies the chat
 * through kindOf, then sets each flag from that kind and the info fields.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

/**
 * Что показывать в инфо‑сегменте и pill‑действиях для чата.
 * Вызов (звонок/видео) показывается по info.canCall.
 */
data class InfoMenu(
    val kind: InfoKind,
    /** pill «Позвонить». */
    val call: Boolean,
    /** pill «Видео». */
    val video: Boolean,
    /** pill «Добавить» людей — если можно добавлять и роль не member. */
    val addMembers: Boolean,
    /** pill «Настр.» → сегмент настроек чата. */
    val chatSettings: Boolean,
    /** сегмент «Участники». */
    val members: Boolean,
    val familyRows: Boolean,
    val contactData: Boolean,
    val commonGroups: Boolean,
    val shareContact: Boolean,
    val createGroupWith: Boolean,
    val export: Boolean,
) {
    companion object {
        fun of(
            info: ChatInfo,
            inChatList: Boolean,
            myRole: String?,
            myId: String?,
        ): InfoMenu {
            val kind = kindOf(info)
            val contact = kind == InfoKind.Contact
            val group = kind == InfoKind.Group || kind == InfoKind.FamilyHub
            // Managing needs the chat to allow adding people and a role other than "member"; a
            // null role passes.
            val canManage = info.canAddPeople && myRole != "member"
            return InfoMenu(
                kind = kind,
                call = info.canCall,
                video = info.canCall,
                addMembers = canManage,
                chatSettings = inChatList,
                members = group,
                familyRows = kind == InfoKind.FamilyHub,
                contactData = contact,
                commonGroups = contact && info.peerId != myId,
                shareContact = contact,
                createGroupWith = contact && info.peerId != myId,
                export = true,
            )
        }

        fun kindOf(info: ChatInfo): InfoKind =
            when {
                // Checks run in order: a peerId makes a Contact even if systemKey or isFamilyHub
                // is also set, and a family hub with a systemKey becomes a Section.
                info.peerId != null -> InfoKind.Contact
                info.systemKey != null -> InfoKind.Section
                info.isFamilyHub -> InfoKind.FamilyHub
                else -> InfoKind.Group
            }
    }
}
