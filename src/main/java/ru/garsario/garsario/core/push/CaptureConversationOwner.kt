/*
 * Private suspending function that always returns UNAUTHENTICATED as a fixed result.
 */
package ru.garsario.garsario.core.push

private suspend fun captureConversationOwner(): PushTargetResult076 = PushTargetResult076.UNAUTHENTICATED
