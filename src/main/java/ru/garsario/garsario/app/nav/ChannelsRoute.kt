package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation destinations (Kotlin Serialization).
 */

/** Channels list. */
@Serializable
data object ChannelsRoute
