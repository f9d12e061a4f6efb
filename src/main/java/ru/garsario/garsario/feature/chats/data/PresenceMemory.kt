package ru.garsario.garsario.feature.chats.data

/** Presence stamps kept between subscriptions, for one signed-in [account]. */
internal class PresenceMemory {
    var account: String? = null
    val stamps: MutableMap<String, PresenceStamp> = mutableMapOf()
}
