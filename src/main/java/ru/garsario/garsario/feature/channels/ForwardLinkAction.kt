/*
 * Callback that forwards the channel name and the link joined by a newline; a null channel or name
 * leaves the first line empty.
 */
package ru.garsario.garsario.feature.channels

import android.content.Context

internal class ForwardLinkAction(private val context: Context, private val channel: HeonChannel?, private val link: String) : () -> Unit {
    override fun invoke() {
        forwardContent(context, "${channel?.name.orEmpty()}\n$link")
    }
}
