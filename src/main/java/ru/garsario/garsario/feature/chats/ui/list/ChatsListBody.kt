/*
 * Names the three exclusive states of the chat list body: loading, failed, ready.
 */
package ru.garsario.garsario.feature.chats.ui.list

enum class ChatsListBody { Loading, Failed, Ready }
