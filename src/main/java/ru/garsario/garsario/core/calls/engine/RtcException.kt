/*
 * A plain Exception subclass that holds only a message string.
 */
package ru.garsario.garsario.core.calls.engine

class RtcException(message: String) : Exception(message)
