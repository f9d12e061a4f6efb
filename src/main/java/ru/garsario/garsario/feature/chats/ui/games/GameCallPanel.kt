package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons

private val openCallIcon: @Composable (() -> Unit) = {
  Icon(
    imageVector = XionIcons.call,
    contentDescription = "Открыть экран звонка",
  )
}
/**
 * The error tint sets the end-call icon apart, and contentDescription gives screen readers the
 * label the icon lacks.
 */
private val endCallIcon: @Composable (() -> Unit) = {
  Icon(
    imageVector = XionIcons.callEnd,
    contentDescription = "Завершить звонок",
    tint = MaterialTheme.colorScheme.error,
  )
}
