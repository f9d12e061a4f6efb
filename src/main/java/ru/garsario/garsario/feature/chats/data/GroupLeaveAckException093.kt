/*
 * Exception type that GroupLeave093Rules.errorMessage recognises and maps to its own
 * unconfirmed-leave message.
 */
package ru.garsario.garsario.feature.chats.data

class GroupLeaveAckException093 : IllegalStateException("group_leave_ack_invalid")
