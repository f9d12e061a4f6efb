/*
 * An Exception subclass whose only content is the message given to its constructor.
 */
package ru.garsario.garsario.feature.chats.ui.games

internal class LocalGameRejected(message: String) : Exception(message)
