/*
 * Maps a list index to the content type of the AdminUser at that index.
 */
package ru.garsario.garsario.feature.admin.ui

import ru.garsario.garsario.feature.admin.data.AdminUser

class ContentTypeAtIndex(
    private val contentType: (AdminUser) -> Any?,
    private val items: List<AdminUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
