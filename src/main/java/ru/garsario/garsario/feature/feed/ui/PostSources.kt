/*
 * Pairs a post's remaining body text with the source urls taken from it.
 */
package ru.garsario.garsario.feature.feed.ui

data class PostSources(val body: String, val urls: List<String>)
