/*
 * Resolves call participants to CallPerson values and room info, replacing each profile's name
 * with the contact name. Profiles fetched over the network are kept in a concurrent in-process map
 * that both cached and fetch read. Only fetch calls the network; cached reads that map and the
 * saved profile. Each repository and DAO read goes through guard, so a failure becomes null but
 * cancellation still propagates.
 */
package ru.garsario.garsario.feature.calls.screen

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Resolves call participants from the signed-in user, stored and fetched
 * profiles, chats and contact names.
 */
@Singleton
class AppCallPeopleSource @Inject constructor(
  private val auth: AuthRepository,
  private val users: UsersRepository,
  private val chats: ChatsDao,
  private val contactNames: ContactNames,
) : CallPeopleSource {

  /** Profiles fetched in this process, by user id. */
  private val fresh = ConcurrentHashMap<String, CallPerson>()

  override fun myUserId(): String? = auth.state.value.user?.id

  override fun myAvatarUrl(): String? =
    auth.state.value.user?.avatarUrl?.takeIf { it.isNotBlank() }

  override suspend fun cached(userId: String): CallPerson? {
    val person = fresh[userId]
      ?: guard { users.savedPublicProfile(userId)?.let { CallPerson.fromCard(it) } }
    // With no profile, a contact name alone still yields a person; with neither, the result is
    // null.
    return (person?.copy(name = contactNames.name(userId))
      ?: contactNames.name(userId)?.let { CallPerson(name = it) })
  }

  override suspend fun fetch(userId: String): CallPerson? {
    fresh[userId]?.let { return it.copy(name = contactNames.name(userId)) }
    val person = guard { CallPerson.fromCard(users.publicProfile(userId)) } ?: return null
    // Only successful fetches are stored, so a failed fetch is retried next time.
    fresh[userId] = person
    return person.copy(name = contactNames.name(userId))
  }

  override suspend fun room(roomId: String): CallRoomInfo? = guard {
    chats.get(roomId)?.let {
      // A non-direct chat gives an empty CallRoomInfo; null means the chat is unknown or its read
      // failed.
      if (it.type != "direct") CallRoomInfo()
      else CallRoomInfo(
        avatarUrl = it.avatarUrl?.ifBlank { null },
        peerId = it.peerId,
      )
    }
  }

  /** Rethrows [CancellationException]; any other failure reads as null. */
  private inline fun <T> guard(block: () -> T?): T? = try {
    block()
  } catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation is not swallowed as null.
    throw e
  } catch (_: Exception) {
    null
  }
}
