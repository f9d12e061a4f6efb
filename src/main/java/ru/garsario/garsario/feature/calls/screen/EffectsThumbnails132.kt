package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** LRU cache of rendered 132px effect thumbnails. */
class EffectsThumbnails132(private val capacity: Int = 36) {
    init {
        require(capacity in 24..48)
    }

    /**
     * Access order makes both lookups refresh an entry; at the default capacity of 36, adding a
     * 37th id evicts the least recently used.
     */
    private val images = object : LinkedHashMap<String, ImageBitmap>(capacity, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, ImageBitmap>,
        ): Boolean = size > capacity
    }

    /**
     * Rendering runs inside the lock, so concurrent callers wait for it to finish.
     */
    @Synchronized
    fun peek(id: String): ImageBitmap? = images[id]

    @Synchronized
    fun image(id: String): ImageBitmap =
        images.getOrPut(id) { renderEffectThumbnail132(id).asImageBitmap() }
}
