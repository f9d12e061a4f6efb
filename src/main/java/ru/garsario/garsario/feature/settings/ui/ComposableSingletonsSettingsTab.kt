/*
 * Holds the settings tab's constant content pieces, each built once inside the object. They cover
 * the header's logo and title, a log-out confirmation dialog's title, warning and button labels,
 * and a back icon. Button labels take a RowScope receiver for button content slots, and the rest
 * are plain () -> Unit.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.brand.ChionLogo
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Access methods for singleton lambda instances.
internal object `ComposableSingletons$SettingsTabKt` {

  internal val `lambda$1260881450`: @Composable () -> Unit = @Composable {
    ChionLogo(
      size = 56.dp
    )
  }

  internal val `lambda$786855467`: @Composable () -> Unit = @Composable {
    Text(
      text = "HEON"
    )
  }

  internal val `lambda$194133553`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Остаться"
    )
  }

  internal val `lambda$2042237602`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Закрыть"
    )
  }

  internal val `lambda$-667700049`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Выйти"
    )
  }

  internal val `lambda$-248532232`: @Composable () -> Unit = @Composable {
    Text(
      text = "Выйти из аккаунта?"
    )
  }

  /**
   * Log-out warning: signing in again needs a login or phone plus the password, and unsent
   * messages from this phone are lost.
   */
  internal val `lambda$182384569`: @Composable () -> Unit = @Composable {
    Text(
      text = "Чтобы войти снова, понадобятся логин или телефон и пароль. Неотправленные сообщения с этого телефона пропадут."
    )
  }

  internal val `lambda$-779679247`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = XionIcons.arrowBack,
      contentDescription = "Назад"
    )
  }
}
