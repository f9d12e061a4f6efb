package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Реестр «открытая строка»: хранит ключ строки, открытой свайпом;
 * одновременно открыта не больше одной.
 */
class SwipeRows {
    /**
     * Compose state, so readers recompose on change; writes are limited to this module.
     */
    var openKey: Any? by mutableStateOf<Any?>(null)
        internal set

    val anyOpen get() = openKey != null

    fun closeAll() {
        openKey = null
    }
}
