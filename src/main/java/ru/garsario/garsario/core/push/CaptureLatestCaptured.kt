/*
 * Private suspending function that always returns UNAUTHENTICATED as a fixed result.
 */
package ru.garsario.garsario.core.push

private suspend fun captureLatestCaptured(): PushTargetResult076 = PushTargetResult076.UNAUTHENTICATED
