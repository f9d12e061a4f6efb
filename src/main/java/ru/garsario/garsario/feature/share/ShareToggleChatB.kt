/*
 * Binds one chat to a no-argument callback that passes its chat id to the view model's toggle.
 */
package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.chats.data.ChatSummary

    internal class ShareToggleChatB(
        private val vm: ShareViewModel,
        private val c: ChatSummary,
    ) : () -> Unit {
        override fun invoke() = vm.toggle(c.id)
    }
