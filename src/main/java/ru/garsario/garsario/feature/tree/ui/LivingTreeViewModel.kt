/*
 * Exposes the repository's current user, kin tree and per-family preferences to the tree screen,
 * along with direct-chat lookup; every member delegates straight to the repository without adding
 * state of its own.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.data.KinRepository

/** Thin facade over [KinRepository]. */
@HiltViewModel
class LivingTreeViewModel @Inject constructor(
    private val repo: KinRepository,
) : ViewModel() {

    val user: StateFlow<UserModel?> = repo.user
    val tree: StateFlow<KinTree?> = repo.tree

    /**
     * prefs streams preference updates for a family, while prefsNow returns a single current value
     * for callers that need one immediately.
     */
    fun prefs(familyId: String): Flow<FamilyPrefs> = repo.prefs(familyId)
    fun prefsNow(familyId: String): FamilyPrefs = repo.prefsNow(familyId)

    /** Returns the id of the direct chat with [userId]. */
    suspend fun directChatWith(userId: String): String = repo.directChatWith(userId)
}
