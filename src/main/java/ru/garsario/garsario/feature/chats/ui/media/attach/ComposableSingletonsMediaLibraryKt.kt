/*
 * Gathers the media library's fixed UI pieces as shared composable lambdas: a close icon, tab
 * titles and action labels. Entries without a receiver fit tab or icon slots, while Row-scoped
 * ones fit button content. None of them keeps state.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

object ComposableSingletonsMediaLibraryKt {

  /**
   * The close icon has a fixed white tint and a Russian description. Icon here comes from the
   * project's own motion package, not from Material3.
   */
  internal val lambdaMinus343008122: @Composable () -> Unit = {
    Icon(
      imageVector = XionIcons.close,
      contentDescription = "Закрыть",
      tint = Color.White,
    )
  }

  internal val lambda210119917: @Composable () -> Unit = {
    Text(text = "Фото")
  }

  internal val lambda1755178262: @Composable () -> Unit = {
    Text(text = "Альбомы")
  }

  internal val lambdaMinus20827991: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать фото и видео")
  }

  internal val lambdaMinus424290436: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать через телефон")
  }

  /**
   * The leading angle mark is part of the text itself, which gives a back-to-all-albums label
   * without a separate icon.
   */
  internal val lambdaMinus908543858: @Composable RowScope.() -> Unit = {
    Text(text = "‹ Все альбомы")
  }

  internal val lambda1531227826: @Composable RowScope.() -> Unit = {
    Text(text = "Добавить доступ")
  }

  internal val lambda1022149211: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать в телефоне")
  }
}
