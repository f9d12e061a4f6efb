/*
 * Draws a small green pill reading HEON, but only in portrait orientation when the status bar
 * inset is at least 22 dp tall.
 */
package ru.garsario.garsario.ui.brand

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HeonBadge(modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Inset height in pixels, compared below with 22 dp converted to pixels at the same density;
    // at density 2.0 the threshold is 44 px.
    val statusBarTop = WindowInsets.statusBars.getTop(density)
    val configuration = LocalConfiguration.current
    val inPortraitStatusBarRow =
        configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
            statusBarTop >= with(density) { 22.dp.roundToPx() }

    // Composes nothing in landscape or with a shorter inset, so the badge then takes no space.
    if (!inPortraitStatusBarRow) return

    // The first padding sits outside the background as a gap, the second inside it; 50 percent
    // corners make full pill ends.
    Text(
        text = "HEON",
        modifier = modifier
            .padding(top = 3.dp)
            .background(color = Color(0xFF008B73), shape = RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 2.dp),
        color = Color.White,
        // Keeps the badge the same size regardless of the system font scale.
        fontSize = (11f / density.fontScale).sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
