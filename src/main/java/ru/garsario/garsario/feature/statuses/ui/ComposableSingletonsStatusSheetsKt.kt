/*
 * Keeps fixed composable lambdas for status sheets, covering Russian button labels, placeholders,
 * delete-comment dialog texts and a delete icon. Each val is created once, with the object, so
 * callers get the same lambda instance on every access.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Холдер Compose-lambda-«синглтонов» для шторок статусов (StatusSheets): подписи кнопок,
 * плейсхолдеры и иконка удаления комментария.
 */
internal object ComposableSingletonsStatusSheetsKt {
  @JvmField
  internal val optionalLabel: @Composable () -> Unit = { Text("Необязательно") }

  /**
   * The RowScope receiver lets these labels be passed as Row-based slot content.
   */
  @JvmField internal val cancelTextButton: @Composable (RowScope.() -> Unit) = { Text("Отмена") }

  @JvmField
  internal val withoutSignatureTextButton: @Composable (RowScope.() -> Unit) = { Text("Без подписи") }

  @JvmField internal val postButton: @Composable (RowScope.() -> Unit) = { Text("Выложить") }

  @JvmField internal val deleteButton: @Composable (RowScope.() -> Unit) = { Text("Удалить") }

  /**
   * Same text as cancelTextButton, but held as a separate lambda instance.
   */
  @JvmField
  internal val cancelSecondTextButton: @Composable (RowScope.() -> Unit) = { Text("Отмена") }

  @JvmField
  internal val deleteSecondButton: @Composable (RowScope.() -> Unit) = { Text("Удалить") }

  @JvmField internal val commentPlaceholder: @Composable () -> Unit = { Text("Комментарий…") }

  @JvmField
  internal val deleteCommentQuestion: @Composable () -> Unit = { Text("Удалить комментарий?") }

  @JvmField internal val noOneElseWillSee: @Composable () -> Unit = {
    Text("Его больше никто не увидит.")
  }

  @JvmField
  internal val cancelThirdTextButton: @Composable (RowScope.() -> Unit) = { Text("Отмена") }

  /**
   * The contentDescription string is the only text this icon-only slot carries.
   */
  @JvmField internal val deleteCommentIcon: @Composable () -> Unit =
    @Composable { Icon(XionIcons.deleteOutline, contentDescription = "Удалить комментарий") }
}
