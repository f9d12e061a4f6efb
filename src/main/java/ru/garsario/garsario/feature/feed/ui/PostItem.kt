/*
 * Wraps a Post with two flags, mine and canDelete, for the card.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.feed.data.Post

data class PostItem(val post: Post, val mine: Boolean, val canDelete: Boolean)
