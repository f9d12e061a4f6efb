package ru.garsario.garsario.core.calls.audio

/** Выход звука, как его видит Android, до сборки в [ru.garsario.garsario.core.calls.engine.CallAudioDevice]. */
class OutDev(val id: String, var name: String, val type: String, var selected: Boolean)
