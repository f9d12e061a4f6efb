/*
 * Ignores its argument and returns null in every case.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private fun RecentMediaNoKey(unused: Any?): Nothing? = null
