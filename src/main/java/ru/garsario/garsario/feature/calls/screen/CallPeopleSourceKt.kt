@file:JvmName("CallPeopleSourceKt")

package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer
import ru.garsario.garsario.core.calls.engine.InvitedPeer

/** Свой непустой аватар важнее; иначе непустой аватар из карточки. */
fun avatarOf(own: String?, person: CallPerson?): String? =
    own?.takeIf { it.isNotBlank() } ?: person?.avatarUrl?.takeIf { it.isNotBlank() }

/**
 * Подставляет имена и аватары из people. Пересоздаёт лишь изменившихся;
 * если не изменилось ничего, возвращает s как есть.
 */
fun withPeople(s: CallEngineState, people: Map<String, CallPerson>): CallEngineState {
    // An empty map cannot change any entry, so the same state is returned without mapping.
    if (people.isEmpty()) return s
    var changed = false
    val newPeers: List<CallPeer> = s.peers.map { p ->
        val url = avatarOf(p.avatarUrl, people[p.userId])
        val name = people[p.userId]?.name ?: p.name  // имя из карточки важнее
        // An entry with nothing new keeps its instance and leaves changed false.
        if (url == p.avatarUrl && name == p.name) p else {
            changed = true
            p.copy(name = name, avatarUrl = url)
        }
    }
    val newInvited: List<InvitedPeer> = s.invited.map { p ->
        val url = avatarOf(p.avatarUrl, people[p.id])
        val name = people[p.id]?.name ?: p.name  // имя из карточки важнее
        if (url == p.avatarUrl && name == p.name) p else {
            changed = true
            p.copy(name = name, avatarUrl = url)
        }
    }
    // Same instance when no name or avatar differs.
    return if (!changed) s
    else s.copy(peers = newPeers, invited = newInvited)
}

/**
 * Ids of peers then invited not yet in asked, without duplicates. Example: peers a, b, invited b,
 * c, asked {a} gives [b, c].
 */
fun peopleToAsk(s: CallEngineState, asked: Set<String>): List<String> =
    (s.peers.map { it.userId } + s.invited.map { it.id })
        .filterNot { it in asked }
        .distinct()
