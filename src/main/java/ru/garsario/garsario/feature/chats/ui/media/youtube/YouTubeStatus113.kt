/*
 * JavaScript bridge for a WebView player: it forwards only error codes that have a known label,
 * and it reports readiness.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import android.webkit.JavascriptInterface

internal class YouTubeStatus113(
    private val notify: (Int) -> Unit,
    private val onReady: () -> Unit
) {
    @JavascriptInterface fun error(code: Int) { if (YouTubePlayerPolicy113.errorLabel(code) != null) notify(code) }
    @JavascriptInterface fun ready() = onReady()
}
