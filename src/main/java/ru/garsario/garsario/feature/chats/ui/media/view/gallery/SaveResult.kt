/*
 * Three fixed save outcomes, carrying no data: Saved, Failed and NeedsShare.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

enum class SaveResult { Saved, Failed, NeedsShare }
