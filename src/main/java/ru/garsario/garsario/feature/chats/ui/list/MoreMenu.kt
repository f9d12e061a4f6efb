package ru.garsario.garsario.feature.chats.ui.list

/** Меню «⋯»: нейтральные пункты + опасная зона. */
data class MoreMenu(val main: List<MoreItem>, val danger: List<MoreItem>)
