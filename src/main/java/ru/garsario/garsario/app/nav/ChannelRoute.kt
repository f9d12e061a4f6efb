/*
 * Navigation destination carrying one channelId string, which serialization turns into the route's
 * argument.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class ChannelRoute(val channelId: String)
