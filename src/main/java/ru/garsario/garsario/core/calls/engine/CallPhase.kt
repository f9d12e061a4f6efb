package ru.garsario.garsario.core.calls.engine

// Фаза звонка наружу.
enum class CallPhase { Reaching, Ringing, Connecting, Recovering, Talking, NetLost }
