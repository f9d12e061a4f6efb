/*
 * Holds fixed composable lambdas, built once with the object and reused: "ОК" and "Отмена" labels
 * for RowScope slots, plus two headings, one for birth date and one for birth year.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$KinDatePickersKt` {
  internal val `lambda$872913603`: @Composable RowScope.() -> Unit = {
      Text(text = "ОК")
    }

  internal val `lambda$-532278075`: @Composable RowScope.() -> Unit = {
      Text(text = "Отмена")
    }

  /**
   * Only this heading sets its own padding, 24 dp at the start, 16 dp on top and 12 dp at the end.
   * The year heading below uses none.
   */
  internal val `lambda$-1554757556`: @Composable () -> Unit = { Text(text = "Дата рождения",
        modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp),
      )
    }

  internal val `lambda$939906629`: @Composable () -> Unit = { Text(text = "Год рождения") }

  internal val `lambda$-2130152658`: @Composable RowScope.() -> Unit = {
      Text(text = "Отмена")
    }
}
