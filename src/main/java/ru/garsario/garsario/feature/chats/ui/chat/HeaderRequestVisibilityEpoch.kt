/*
 * Exposes ChatVisibilityEpoch076.current on a bound receiver as a Function0<Long>, using a Kotlin
 * function reference object.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076

private class HeaderRequestVisibilityEpoch(receiverObject: Any?) : FunctionReferenceImpl(
    0,
    receiverObject,
    ChatVisibilityEpoch076::class.java,
    "current",
    "current()J",
    0,
),
    Function0<Long> {
    override fun invoke(): Long {
        // A receiver that is not a ChatVisibilityEpoch076 makes this cast throw.
        return (this.receiver as ChatVisibilityEpoch076).current()
    }
}
