/*
 * Holds composable lambdas as single shared objects so callers pass the same instances on every
 * recomposition: a back-arrow icon and two button labels.
 */
package ru.garsario.garsario.feature.chats.ui.blocked

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Переиспользуемые composable-лямбды экрана заблокированных пользователей.
 */
object ComposableSingletonsBlockedUsersScreen {

    /**
     * The description gives screen readers a spoken label for the icon-only back action.
     */
    @JvmField
    val backArrowIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = XionIcons.arrowBack,
            contentDescription = "Назад",
        )
    }

    /**
     * The RowScope receiver fits a button's content slot; the label takes the theme's primary
     * color at 16 sp.
     */
    @JvmField
    val unblockTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = "Разблокировать",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
        )
    }

    /**
     * Uses the default text style.
     */
    @JvmField
    val retryTextLambda: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
}
