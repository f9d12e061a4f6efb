/*
 * Renders the network banner slot inside an animated content transition. Given a NetBanner it
 * draws a BannerBox, and given null it draws an empty placeholder.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$CallOverlaysKt` {

    val `lambda$1581284529`: @Composable AnimatedContentScope.(NetBanner?) -> Unit = { banner ->
        if (banner != null) {
            // The alarm flag picks the background: true gives CallColors.bannerAlarm and false
            // gives CallColors.bannerOk, while the icon and text pass through unchanged.
            BannerBox(
                banner.icon,
                if (banner.alarm) CallColors.bannerAlarm else CallColors.bannerOk,
                banner.text,
            )
        } else {
            // Zero-height placeholder while no banner is shown
            Spacer(Modifier.fillMaxWidth().height(0.dp))
        }
    }
}
