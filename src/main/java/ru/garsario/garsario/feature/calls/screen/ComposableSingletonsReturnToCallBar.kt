/*
 * Holds the end-call icon for the return-to-call bar, tinted white and given an end-call
 * description for accessibility.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object `ComposableSingletons$ReturnToCallBarKt` {

    val `lambda$_1114859983`: @Composable () -> Unit = {
        Icon(
            XionIcons.callEnd,
            "Завершить звонок", tint = Color.White,
        )
    }
}
