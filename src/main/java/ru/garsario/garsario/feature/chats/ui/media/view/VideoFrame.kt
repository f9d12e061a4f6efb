package ru.garsario.garsario.feature.chats.ui.media.view

/**
 * Модель кадра серверного видео: исходная [model] и необязательная длительность [durationMs].
 */
class VideoFrame(val model: Any?, val durationMs: Long?)
