/*
 * Supplies the media auto-download settings with a note and a Cancel button label. The note says
 * turning the feature off keeps the cache and manual downloads. The note is a ColumnScope lambda,
 * and an outer () -> Unit lambda passes it to SettingsBlockContent, so it fits slots that have no
 * column receiver.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.settings.SettingsBlockContent

// Access methods for singleton lambda instances.
internal object `ComposableSingletons$MediaAutoDownloadSettings090Kt` {

  internal val `lambda$-306038652`: @Composable ColumnScope.() -> Unit = @Composable {
    Text(
      text = "Выключение не удаляет кэш: сохранённые медиа и ручная загрузка остаются доступны. В фоне автозагрузка возможна только когда это разрешает телефон."
    )
  }

  internal val `lambda$-79649008`: @Composable () -> Unit = @Composable {
    SettingsBlockContent(`lambda$-306038652`)
  }

  internal val `lambda$1693561622`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Отмена"
    )
  }
}
