/*
 * Describes a chat destination as a kotlinx-serializable value in which only chatId is required.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/**
 * Omitted fields fall back to defaults: title is empty, type is "group" and the rest are null.
 */
@Serializable
data class ChatRoute(
  val chatId: String,
  val title: String = "",
  val peerId: String? = null,
  val type: String = "group",
  val systemKey: String? = null,
  val avatarUrl: String? = null,
  val familyId: String? = null,
  val highlightMessageId: String? = null,
  val highlightAtMs: Long? = null,
)
