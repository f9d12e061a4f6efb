/*
 * Holds two composable lambdas for a post bubble, each built once as an object property: a play
 * icon labelled "watch video" and a more-actions icon labelled "post actions".
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

object `ComposableSingletons$ChannelPostBubbleKt` {

  internal val `lambda$_17598197`: @Composable () -> Unit = {
    Icon(XionIcons.PlayArrow, contentDescription = "Смотреть видео")
  }

  internal val `lambda$95170953`: @Composable () -> Unit = {
    Icon(XionIcons.MoreHoriz, contentDescription = "Действия публикации")
  }
}
