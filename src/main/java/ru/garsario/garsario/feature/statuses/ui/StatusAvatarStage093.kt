/*
 * Names the stages an avatar-action screen moves through.
 */
package ru.garsario.garsario.feature.statuses.ui

enum class StatusAvatarStage093 { Loading, Choice, Photo, Viewer }
