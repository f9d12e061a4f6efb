/*
 * Holds one composable that draws a white back-arrow icon with a fixed content description.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

@JvmField
internal val `lambda-1809089007`: @Composable () -> Unit = { Icon(XionIcons.arrowBack, "Назад", tint = Color.White) }
