/*
 * Holds fixed composable lambdas for the statuses screen's Russian text labels and close icon,
 * kept as object fields so each is built once and reused. The two RowScope lambdas must be invoked
 * with a row receiver, and the last field nests the "Статусы" title inside NetAwareTitle.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.net.NetAwareTitle

/**
 * Static composable lambdas from StatusesTab.kt.
 */
internal object `ComposableSingletons$StatusesTabKt` {
  internal val `lambda$_1541911286`: @Composable () -> Unit = {
    Text(text = "Статус")
  }

  internal val `lambda$960902810`: @Composable RowScope.() -> Unit = {
    Text(text = "Контакты")
  }

  internal val `lambda$1092562499`: @Composable RowScope.() -> Unit = {
    Text(text = "Все")
  }

  internal val `lambda$752770808`: @Composable () -> Unit = {
    Text(text = "Статус")
  }

  internal val `lambda$_202821736`: @Composable () -> Unit = {
    Icon(XionIcons.close, "Закрыть статус")
  }

  /**
   * Kept as a separate field because the network-aware title below passes it as its normal
   * content.
   */
  internal val `lambda$_1582706386`: @Composable () -> Unit = { Text(text = "Статусы") }

  // Title that reacts to the network state, wrapping the "Статусы" text above.
  internal val `lambda$_492657257`: @Composable () -> Unit = {
    NetAwareTitle(normal = `lambda$_1582706386`)
  }
}
