/*
 * Private suspending function that always returns INVALID without doing any work.
 */
package ru.garsario.garsario.core.push

private suspend fun captureConversationId(): PushTargetResult076 = PushTargetResult076.INVALID
