package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/** Побочный эффект: прокручивает содержимое в начало и выставляет avatarPull в target. */
internal suspend fun chatInfoContentScrollEffect(
    scroll: ScrollState,
    target: Float,
    avatarPull: MutableState<Float>,
) {
    // scrollTo suspends, so avatarPull is set only once the content is at the top.
    scroll.scrollTo(0)
    avatarPull.value = target
}
