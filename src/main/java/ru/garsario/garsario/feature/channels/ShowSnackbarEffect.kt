/*
 * Suspending effect block that shows one snackbar message; showSnackbar suspends until the
 * snackbar is dismissed or times out.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ShowSnackbarEffect(private val snackbar: SnackbarHostState, private val message: String) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar(message)
    }
}
