/*
 * Suspend block that ignores its coroutine scope and just calls onNearEnd.
 */
package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.CoroutineScope

private class NearEndAction(
    private val onNearEnd: () -> Unit,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = onNearEnd()
}
