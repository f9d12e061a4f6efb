/*
 * Enumerates the fixed set of kinds a HubItem can hold in its kind field.
 */
package ru.garsario.garsario.feature.chats.ui.chat

enum class HubKind { Events, Announcements, Voting, Tree, Subgroup, More }
