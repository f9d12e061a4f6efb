/*
 * Lists the two status media kinds, Photo and VideoPrefix.
 */
package ru.garsario.garsario.feature.statuses.media

enum class StatusMediaKind114 { Photo, VideoPrefix }
