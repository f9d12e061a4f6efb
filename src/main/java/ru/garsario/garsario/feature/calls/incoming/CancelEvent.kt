package ru.garsario.garsario.feature.calls.incoming

/** Отмена входящего. [callId] — id отменяемого/отклоняемого вызова (для сверки с текущим). */
data class CancelEvent(val roomId: String, val callId: String)
