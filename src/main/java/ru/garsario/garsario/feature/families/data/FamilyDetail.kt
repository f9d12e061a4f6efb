/*
 * Wraps a Family with the person count and the current user's membership, and derives the user's
 * rights from that membership's role and status.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

/** Семейство с моим статусом. */
data class FamilyDetail(
    val family: Family,
    val personsCount: Int,
    val myMembership: MyMembership?,
) {
    val id get() = family.id
    val name get() = family.name
    /**
     * Being a moderator needs an approved membership as well, so a pending moderator is neither a
     * moderator nor a member.
     */
    val isModerator get() = myMembership?.role == "moderator" && myMembership.status == "approved"
    val isMember get() = myMembership?.status == "approved"
    /**
     * Pending and approved users cannot apply again; only a user with no membership or a rejected
     * one can.
     */
    val isJoinPending get() = myMembership?.status == "pending"

    /** Можно отправить заявку на вступление. */
    val canJoin get() = myMembership == null || myMembership.status == "rejected"

    /** Загрузка/смена герба — модератор семьи или администратор. */
    fun canEditCrest(isAdmin: Boolean) = isModerator || isAdmin

    companion object {
        /**
         * Parses the same object as Family.fromJson, so the id requirement applies here too.
         * personsCount comes from _count.persons, and myMembership is null when that key is
         * missing or not an object.
         */
        fun fromJson(j: JsonObject): FamilyDetail = FamilyDetail(
            family = Family.fromJson(j),
            personsCount = j.count("persons"),
            myMembership = (j["myMembership"] as? JsonObject)?.let { MyMembership.fromJson(it) },
        )
    }
}
