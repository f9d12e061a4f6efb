@file:JvmName("CallApiKt")

package ru.garsario.garsario.core.calls

import kotlinx.coroutines.flow.MutableStateFlow

/** Пустой источник по умолчанию для [CallApi.incomingHandoff]. */
internal val noIncomingHandoff = MutableStateFlow<IncomingCallHandoff?>(null)
