/*
 * Top-level composable lambdas, each rendering one fixed Icon or Text, created once and reused as
 * slot content rather than rebuilt on every recomposition. The last two take a RowScope receiver
 * so they fit row-based slots such as button content.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

val backIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.arrowBack, contentDescription = "Назад")
}

/**
 * A null content description makes screen readers skip this icon; of these icons, only the back
 * icon carries a spoken label.
 */
val addIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.add, contentDescription = null)
}

val subgroupLabel: @Composable () -> Unit = {
    Text(text = "Подгруппа")
}

val searchPlaceholder: @Composable () -> Unit = {
    Text(text = "Поиск подгруппы…")
}

val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.search, contentDescription = null)
}

val newSubgroupTitle: @Composable () -> Unit = {
    Text(text = "Новая подгруппа")
}

val subgroupNameLabel: @Composable () -> Unit = {
    Text(text = "Название подгруппы")
}

val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Отмена")
}

val createButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Создать")
}
