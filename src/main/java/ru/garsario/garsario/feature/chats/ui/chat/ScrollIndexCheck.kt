package ru.garsario.garsario.feature.chats.ui.chat

/** Индекс годится для прокрутки к сообщению, только если он ≥0. */
internal suspend inline fun  isScrollIndexValid(index: Int) = index >= 0
