/*
 * Transport order for socket options: polling first, then WebSocket.
 */
package ru.garsario.garsario.core.realtime

internal fun socketTransports089(): Array<String> = arrayOf("polling", "websocket")
