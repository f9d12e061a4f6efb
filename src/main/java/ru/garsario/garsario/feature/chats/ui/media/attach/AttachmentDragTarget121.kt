/*
 * Names the three states a finished panel drag can settle into.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

enum class AttachmentDragTarget121 { Collapsed, Expanded, Dismissed }
