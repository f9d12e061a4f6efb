package ru.garsario.garsario.feature.shell

/** Вкладки главного экрана, в порядке нижней панели. */
enum class HomeTab { Statuses, Chats, Calls, Feed, Contacts, Settings }
