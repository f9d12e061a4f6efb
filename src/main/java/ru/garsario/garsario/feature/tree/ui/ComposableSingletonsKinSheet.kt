/*
 * Stores fixed composable lambdas for icons and icon-plus-label rows, built once with the object
 * and reused on every call. Two RowScope entries each put an 18 dp icon, a 6 dp spacer and a short
 * label in a row, one for a date choice and one for a year choice. The others are single icons or
 * a text about visibility to others.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object `ComposableSingletons$KinSheetKt` {
  internal val `lambda$1302716769`: @Composable () -> Unit = {
      Icon(
        imageVector = XionIcons.Check,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      )
    }

  /**
   * Inside the RowScope receiver, the 6 dp Spacer leaves a horizontal gap between the event icon
   * and its "Дата" label. The year entry below uses the same layout.
   */
  internal val `lambda$112148094`: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = XionIcons.Event,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "Дата")
    }

  internal val `lambda$-784407129`: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = XionIcons.CalendarViewMonth,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "Год")
    }

  internal val `lambda$-242433638`: @Composable () -> Unit = { Text(text = "Видимость для других") }

  internal val `lambda$-1517357284`: @Composable () -> Unit = { Icon(imageVector = XionIcons.VisibilityOutlined,
        contentDescription = null,
      )
    }

  /**
   * Unlike the 18 dp check at the top of this object, this check keeps its default size and passes
   * the description "Выбрано" instead of null.
   */
  internal val `lambda$24233428`: @Composable () -> Unit = { Icon(imageVector = XionIcons.Check,
        contentDescription = "Выбрано",
      )
    }
}
