/*
 * Keeps four fixed composable lambdas as fields of one object, so each is built once when the
 * object first loads and the same instance is handed out on every use. None reads outer state: two
 * draw single icons, and two fill RowScope slots with a label, one of them with a leading icon.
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

internal object `ComposableSingletons$FamilySettingsScreenKt` {
  internal val `lambda$-1966933528`: @Composable () -> Unit = {
      Icon(
        imageVector = XionIcons.ArrowBack,
        contentDescription = "Назад",
      )
    }

  /**
   * This check icon is sized to 18 dp and passes a null content description, unlike the back arrow
   * above, which passes "Назад".
   */
  internal val `lambda$1684138317`: @Composable () -> Unit = {
      Icon(
        imageVector = XionIcons.Check,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      )
    }

  internal val `lambda$-1673724965`: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = XionIcons.ImageOutlined,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
      )
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = "Выбрать картинку")
    }

  internal val `lambda$-108264973`: @Composable RowScope.() -> Unit = {
      Text(text = "Листва по умолчанию")
    }
}
