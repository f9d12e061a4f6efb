/*
 * Serializable destination key carrying the poll's id as its only argument.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data class PollDetailsRoute(val pollId: String)
