package ru.garsario.garsario.core.calls.engine

/**
 * Why the engine reached `Reconnecting`: no connectivity (NoNetwork), the network
 * path is changing (SwitchingNetwork), the server can't be reached (NoServer), or a
 * capture/media failure (Media).
 */
enum class NetTroubleCause { Unknown, NoNetwork, SwitchingNetwork, NoServer, Media }
