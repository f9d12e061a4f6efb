package ru.garsario.garsario.feature.announcements.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.garsario.garsario.feature.announcements.data.Announcement

// Renders the list item at the given index as an announcement card
private class AnnouncementItemContent(
    private val items: List<Announcement>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index comes from the lazy list and must lie within items, otherwise the lookup
        // throws.
        AnnouncementCard(
            items[index],
        )
    }
}
