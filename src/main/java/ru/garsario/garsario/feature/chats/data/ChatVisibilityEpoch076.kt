/*
 * Holds a revision counter that is read and incremented under one monitor, which under injection
 * is the TokenStorage instance itself.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.core.api.TokenStorage

@Singleton
class ChatVisibilityEpoch076 private constructor(
    private val monitor: Any,
) {
    // хранилище токенов служит общим объектом блокировки
    @Inject constructor(tokens: TokenStorage) : this(tokens as Any)

    /**
     * The no-argument constructor locks on a fresh private object, so its monitor is shared with
     * nothing else.
     */
    constructor() : this(Any())

    private val rev = AtomicLong(0L)
    fun current(): Long = synchronized(monitor) { rev.get() }
    fun invalidate() { synchronized(monitor) { rev.incrementAndGet() } }
}
