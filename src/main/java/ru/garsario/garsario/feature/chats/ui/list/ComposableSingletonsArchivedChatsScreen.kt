/*
 * Holds two composable lambdas that draw icons for acting on a selection of archived chats. Each
 * is created once and stored in this object, so every use shares the same instance.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

object `ComposableSingletons$ArchivedChatsScreenKt` {

    /**
     * Icon for marking the selected chats as read; its accessibility label means "Read selected".
     */
    internal val `lambda$1584330311`: @Composable () -> Unit = composableLambdaInstance(
        1584330311,
        false,
        @Composable {
            Icon(
                XionIcons.markChatRead,
                contentDescription = "Прочитать выбранные",
            )
        },
    ) as @Composable () -> Unit

    /**
     * Icon for moving the selected chats out of the archive; its label means "Unarchive selected".
     */
    internal val `lambda$2055438910`: @Composable () -> Unit = composableLambdaInstance(
        2055438910,
        false,
        @Composable {
            Icon(
                XionIcons.unarchive,
                contentDescription = "Из архива выбранные",
            )
        },
    ) as @Composable () -> Unit
}
