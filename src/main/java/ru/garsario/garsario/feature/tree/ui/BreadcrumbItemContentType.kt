package ru.garsario.garsario.feature.tree.ui

// All breadcrumb items share the same (null) content type.
internal class BreadcrumbItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range i, even though the result is always null.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}
