/*
 * Keeps one RowScope composable lambda, built once, that shows the MET Norway CC BY 4.0
 * attribution in the small label style.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$ChannelWeatherKt` {

  internal val `lambda$_454417553`: @Composable RowScope.() -> Unit = {
    Text(text = "MET Norway · CC BY 4.0", style = MaterialTheme.typography.labelSmall)
  }
}
