package ru.garsario.garsario.feature.chats.ui.list

/** Иконка превью: фото/видео/войс/файл/звонки. */
enum class PreviewIcon { Photo, Video, Voice, File, Call, VideoCall, CallMissed, CallNoAnswer }
