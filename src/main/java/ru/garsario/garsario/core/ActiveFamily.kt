package ru.garsario.garsario.core

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Active-family store. Owns only the selected family id; no persistence.
 */
@Singleton
class ActiveFamily @Inject constructor() {
    /**
     * Null means no family is selected, which is also the state at every start since nothing is
     * stored.
     */
    private val _id = MutableStateFlow<String?>(null)
    val id: StateFlow<String?> = _id.asStateFlow()

    /** Sets the selected family; [familyId] is the id to select, or null to clear. */
    fun set(familyId: String?) {
        _id.value = familyId
    }
}
