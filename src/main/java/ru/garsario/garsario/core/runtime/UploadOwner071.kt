/*
 * Immutable holder of an id and an optional epoch, compared by value.
 */
package ru.garsario.garsario.core.runtime

data class UploadOwner071(val id:String, val epoch:Long?)
