/*
 * Exposes ChatHeaderCache.invalidationRevision121 on a bound receiver as a Function0<Long>, using
 * a Kotlin function reference object.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.garsario.garsario.feature.chats.data.ChatHeaderCache

private class HeaderRequestCacheRevision(receiverObject: Any?) : FunctionReferenceImpl(
    0,
    receiverObject,
    ChatHeaderCache::class.java,
    "invalidationRevision121",
    "invalidationRevision121()J",
    0,
),
    Function0<Long> {
    override fun invoke(): Long {
        // The receiver must be a ChatHeaderCache, or this cast throws.
        return (this.receiver as ChatHeaderCache).invalidationRevision121()
    }
}
