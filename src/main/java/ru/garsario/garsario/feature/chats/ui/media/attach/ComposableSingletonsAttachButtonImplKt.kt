/*
 * Keeps the attach menu's fixed Russian labels as shared composable lambdas, so callers reuse one
 * instance per label rather than creating a new lambda on each composition. Each one only draws a
 * Text and holds no state.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAttachButtonImplKt {

  internal val lambda1146882084: @Composable RowScope.() -> Unit = {
    Text(text = "Фото")
  }

  internal val lambdaMinus663201011: @Composable RowScope.() -> Unit = {
    Text(text = "Альбомы")
  }

  internal val lambdaMinus38193085: @Composable RowScope.() -> Unit = {
    Text(text = "GIF и стикеры")
  }

  internal val lambdaMinus1773232903: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать фото и видео")
  }

  internal val lambda1603902590: @Composable RowScope.() -> Unit = {
    Text(text = "Отменить")
  }

  /**
   * This label has no RowScope receiver, so it suits plain slots such as a dialog title rather
   * than button content.
   */
  internal val lambdaMinus570809579: @Composable () -> Unit = {
    Text(text = "Готовим видео…")
  }

  internal val lambda911608960: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
  }
}
