/*
 * Zero-argument callback that copies the given link through copyContent.
 */
package ru.garsario.garsario.feature.channels

import android.content.Context

internal class CopyLinkAction(private val context: Context, private val link: String) : () -> Unit {
    override fun invoke() {
        copyContent(context, link)
    }
}
