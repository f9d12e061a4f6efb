/*
 * Binds one chat to a no-argument callback that toggles that chat's id in the view model.
 */
package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.chats.data.ChatSummary

    internal class ShareToggleChatA(
        private val vm: ShareViewModel,
        private val c: ChatSummary,
    ) : () -> Unit {
        override fun invoke() = vm.toggle(c.id)
    }
