package ru.garsario.garsario.feature.chats.ui.media.editor

/** Какая ручка рамки кадрирования тянется (или тело — сдвигается целиком). */
enum class CropHandle { TopLeft, TopRight, BottomLeft, BottomRight, Left, Top, Right, Bottom, Move }
