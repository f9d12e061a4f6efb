@file:JvmName("CallRulesKt")

package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.core.net.NetKind

/** Максимум участников в комнате звонка. */
internal const val CALL_ROOM_MAX = 6

/** Имя для логов: имя константы с маленькой буквы. */
val CallPhase.logName: String get() = name.replaceFirstChar { it.lowercase() }

/**
 * Same lowercase-first form for network kinds: Wifi becomes wifi.
 */
val NetKind.logName: String get() = name.replaceFirstChar { it.lowercase() }
