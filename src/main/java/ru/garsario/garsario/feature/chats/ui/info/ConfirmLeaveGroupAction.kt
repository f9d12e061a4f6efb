/*
 * Zero-argument callback that forwards each call to the view model's confirmLeaveGroup.
 */
package ru.garsario.garsario.feature.chats.ui.info

internal class ConfirmLeaveGroupAction(
    private val receiver: ChatInfoViewModel,
) : () -> kotlin.Unit {
    override fun invoke(): kotlin.Unit = receiver.confirmLeaveGroup()
}
