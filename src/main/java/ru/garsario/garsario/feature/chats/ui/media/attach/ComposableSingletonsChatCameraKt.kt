/*
 * Shares the two camera-review button labels as single composable lambdas, both Row-scoped for
 * button content.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsChatCameraKt {

  /**
   * The retake label sets white text explicitly, while the other label takes the surrounding
   * content colour.
   */
  internal val lambdaMinus1343354189: @Composable RowScope.() -> Unit = {
    Text(text = "Переснять", color = Color.White)
  }

  internal val lambda1550884896: @Composable RowScope.() -> Unit = {
    Text(text = "Использовать видео")
  }
}
