@file:JvmName("SubgroupsViewModelKt")

package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.feature.families.data.Membership

const val SUBGROUP_TITLE_MAX = 60

/**
 * Право создавать подгруппу в семье: admin может везде, остальным — только в
 * семье, где они moderator с подтверждённым вступлением (approved).
 * Без [mine] (не загружено) — не блокируем.
 */
fun canCreateSubgroup(isAdmin: Boolean, mine: List<Membership>?, familyId: String): Boolean =
  isAdmin || mine == null || mine.any {
    // All three must hold for one membership; moderator rights in another family don't count.
    it.family.id == familyId && it.isModerator && it.isApproved
  }
