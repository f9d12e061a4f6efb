/*
 * Builds a Compose dispose result that clears a shared alive flag and closes the optional video
 * session when the effect leaves.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean
import ru.garsario.garsario.feature.statuses.media.StatusVideoSession114

@Suppress("ktlint:standard:function-naming")
internal fun SessionDisposeEffect(
    alive: AtomicBoolean,
    session: StatusVideoSession114?,
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            alive.set(false)
            // A null session is skipped, but the flag is still cleared.
            session?.close()
        }
    }
