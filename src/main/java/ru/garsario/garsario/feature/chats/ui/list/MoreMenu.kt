package ru.garsario.garsario.feature.chats.ui.list

/** Меню «⋯»: нейтральные пункты + опасная зона. */
internal data class MoreMenu(val main: List<MoreItem>, val danger: List<MoreItem>)
