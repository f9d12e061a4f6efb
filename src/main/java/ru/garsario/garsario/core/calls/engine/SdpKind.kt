package ru.garsario.garsario.core.calls.engine

/** Тип SDP-описания соединения. */
enum class SdpKind { Offer, Answer }
