/*
 * Media categories that each network policy allows or blocks separately.
 */
package ru.garsario.garsario.core.storage

enum class MediaKind090 { Photo, Voice, Video, Files }
