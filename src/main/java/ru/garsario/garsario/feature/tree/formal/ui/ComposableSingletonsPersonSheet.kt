/*
 * Holds fixed composable lambdas for the person sheet. These are field labels, a hint, button
 * captions and a titled heading, and each one draws a single Text. Because each lambda is stored
 * once in a val on an object, callers reuse the same instance on every composition instead of
 * creating a new one. The values typed RowScope.() must be invoked inside a row-scoped slot, such
 * as a button's content.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lambdas extracted from [PersonSheet].
 */
internal object `ComposableSingletons$PersonSheetKt` {
  val `lambda$767230130`: @Composable () -> Unit = { Text(text = "Фамилия") }

  /**
   * Label for the optional maiden surname field, paired with the hint in lambda$411986616.
   */
  val `lambda$-1734579849`: @Composable () -> Unit = {
    Text(text = "Девичья фамилия (необязательно)")
  }

  val `lambda$411986616`: @Composable () -> Unit = { Text(text = "фамилия до замужества") }

  val `lambda$675159067`: @Composable () -> Unit = { Text(text = "Имя") }

  val `lambda$1092282`: @Composable () -> Unit = { Text(text = "Отчество") }

  val `lambda$652320392`: @Composable () -> Unit = { Text(text = "Дата рождения") }

  val `lambda$1250422605`: @Composable RowScope.() -> Unit = { Text(text = "Год") }

  val `lambda$-672974503`: @Composable () -> Unit = { Text(text = "О человеке") }

  val `lambda$2041446263`: @Composable RowScope.() -> Unit = { Text(text = "ОК") }

  val `lambda$1430177205`: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

  /**
   * Unlike the other labels, this one applies its own padding of 24 dp at the start, 16 dp at the
   * top and 12 dp at the end. That lets it sit as a heading without its container adding space.
   */
  val `lambda$-201915634`: @Composable () -> Unit = {
    Text(
      modifier = Modifier.Companion.padding(start = 24.dp, top = 16.dp, end = 12.dp),
      text = "Дата рождения",
    )
  }

  val `lambda$-1078855595`: @Composable () -> Unit = { Text(text = "Год рождения") }

  /**
   * This holds the same "Отмена" caption as lambda$1430177205, but as a separate instance for a
   * different slot.
   */
  val `lambda$653864396`: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }
}
