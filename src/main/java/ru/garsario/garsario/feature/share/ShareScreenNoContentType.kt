/*
 * Content-type lambda that returns null for every item.
 */
package ru.garsario.garsario.feature.share

private val ShareScreenNoContentType: (Any?) -> Void? = { null }
