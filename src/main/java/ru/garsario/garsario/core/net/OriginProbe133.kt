/*
 * Starts work on an origin, reports a Boolean through the callback, and returns a function for the
 * caller to invoke later.
 */
package ru.garsario.garsario.core.net

import okhttp3.HttpUrl

fun interface OriginProbe133 {
fun start(origin: HttpUrl, completed: (Boolean) -> Unit): () -> Unit
}
