/*
 * Holds one peer notice: id, user, name, optional avatar, joined flag, optional female flag.
 */
package ru.garsario.garsario.feature.calls.screen

data class PeerNotice(val id: Long, val userId: String, val name: String, val avatarUrl: String?, val joined: Boolean, val female: Boolean? = null)
