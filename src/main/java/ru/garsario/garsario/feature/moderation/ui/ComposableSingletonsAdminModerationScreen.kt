/*
 * Holds fixed composable lambdas for the admin moderation screen: approve and reject button
 * contents, a plain reject label, a cancel label, the "Moderation" title, an 8 dp list gap and an
 * empty-state list item. Each lambda is a property of a singleton object, so the same instance is
 * returned on every access.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Shared composable lambdas used by the admin moderation screen. */
object ComposableSingletonsAdminModerationScreenKt {
  /**
   * The approve content is an 18 dp icon, a 6 dp gap, then the label; the reject content below
   * uses the same sizes.
   */
  val lambda_1047900984: @Composable RowScope.() -> Unit = {
    Icon(XionIcons.Check, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Одобрить")
  }

  val lambda_1334055098: @Composable RowScope.() -> Unit = {
    Icon(XionIcons.Close, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Отклонить")
  }

  val lambda_1731049520: @Composable RowScope.() -> Unit = {
    Text("Отклонить")
  }

  /**
   * Adds 8 dp of vertical space as a lazy list item.
   */
  val lambda_21337035: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
  }

  val lambda_346273369: @Composable () -> Unit = {
    Text("Модерация")
  }

  val lambda_750094706: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  /**
   * Shows EmptyModeration as a lazy list item.
   */
  val lambda_1554142755: @Composable LazyItemScope.() -> Unit = {
    EmptyModeration()
  }
}
