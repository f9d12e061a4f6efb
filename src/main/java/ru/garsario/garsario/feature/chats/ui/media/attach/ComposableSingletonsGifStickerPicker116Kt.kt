/*
 * Provides fixed labels for the GIF and sticker picker as shared composable lambdas, reused across
 * compositions instead of being rebuilt. All but one are Row-scoped for button content.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsGifStickerPicker116Kt {

  internal val lambdaMinus298222382: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }

  internal val lambda1824875401: @Composable RowScope.() -> Unit = {
    Text(text = "Стикеры")
  }

  internal val lambdaMinus1852810944: @Composable RowScope.() -> Unit = {
    Text(text = "GIF с телефона")
  }

  internal val lambda1396649609: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать другое")
  }

  internal val lambda893305371: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать GIF")
  }

  /**
   * The sticker search prompt has no receiver, matching a slot such as a text field placeholder.
   */
  internal val lambdaMinus1502442767: @Composable () -> Unit = {
    Text(text = "Найти стикер")
  }

  internal val lambda1326962557: @Composable RowScope.() -> Unit = {
    Text(text = "Отправить")
  }
}
