/*
 * Zero-argument callback that forwards each call to the view model's dismissLeaveGroup.
 */
package ru.garsario.garsario.feature.chats.ui.info

internal class DismissLeaveGroupAction(
    private val receiver: ChatInfoViewModel,
) : () -> kotlin.Unit {
    override fun invoke(): kotlin.Unit = receiver.dismissLeaveGroup()
}
