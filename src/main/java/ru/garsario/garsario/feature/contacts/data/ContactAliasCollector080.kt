/*
 * Builds contact-to-account alias entries from the phone book and publishes them to the store
 * under one collection ticket. publish reads the book, sends the prepared numbers to match in
 * chunks, maps each match back to a book name by phone key, and passes the entries to
 * store.publish with the same ticket. Permission and ticket are rechecked around every suspending
 * step. A lost permission is recorded as false in the store, and a superseded ticket ends the run
 * as Stale.
 */
package ru.garsario.garsario.feature.contacts.data

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Сопоставляет локальную телефонную книгу с аккаунтами через [match] и публикует в [store]
 * пары контакт↔аккаунт, пока есть разрешение и коллекция актуальна.
 */
class ContactAliasCollector080(
    private val store: ContactAliasStore080,
    private val hasPermission: () -> Boolean,
    private val readCompleteBook: suspend () -> List<PhoneBook.Entry>,
    private val match: suspend (List<String>) -> List<JsonObject>,
) {
    suspend fun publish(): ContactAliasOutcome080 {
        // A null ticket means collection is off, so nothing is read or sent.
        val ticket = store.collectionTicket() ?: return ContactAliasOutcome080.Off
        if (!hasPermission()) {
            store.setPermission(false)
            return ContactAliasOutcome080.Denied
        }
        // The ticket is checked before the book is read, so a newer collection stops this run
        // early.
        if (!store.collectionCurrent(ticket)) return ContactAliasOutcome080.Stale
        return try {
            val contacts = readCompleteBook()
            if (!hasPermission()) {
                store.setPermission(false)
                return ContactAliasOutcome080.Denied
            }
            if (!store.collectionCurrent(ticket)) return ContactAliasOutcome080.Stale

            // Имя по ключу телефона; при повторе номера остаётся первое.
            val namesByNumber = LinkedHashMap<String, String>()
            // Entries whose number gives no phone key are left out of the name map.
            for (contact in contacts) {
                phoneKey(contact.number)?.let { namesByNumber.putIfAbsent(it, contact.name) }
            }
            val phones = ContactPhones.prepare(contacts.map(PhoneBook.Entry::number))
            val matches = ArrayList<JsonObject>()
            // Each batch is guarded on both sides of match, since permission or the ticket may
            // change while the request suspends.
            for (batch in ContactPhones.chunks(phones)) {
                if (!hasPermission()) {
                    store.setPermission(false)
                    return ContactAliasOutcome080.Denied
                }
                if (!store.collectionCurrent(ticket)) return ContactAliasOutcome080.Stale
                matches += match(batch)
                if (!hasPermission()) {
                    store.setPermission(false)
                    return ContactAliasOutcome080.Denied
                }
                if (!store.collectionCurrent(ticket)) return ContactAliasOutcome080.Stale
            }

            if (!hasPermission()) {
                store.setPermission(false)
                return ContactAliasOutcome080.Denied
            }
            // A match whose phone has no name in the book is not skipped: the run ends as Failed
            // through the catch below.
            val entries = matches.map { match ->
                val name = phoneKey(field(match, "phone"))?.let { namesByNumber[it] }
                    ?: throw IllegalArgumentException("unexpected_contact_match")
                ContactAliasProtocol080.entry(
                    userId = field(match, "id"),
                    displayName = name,
                )
            }
            store.publish(ticket, entries)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as Failed.
            throw e
        } catch (_: SecurityException) {
            store.setPermission(false)
            ContactAliasOutcome080.Denied
        } catch (_: Exception) {
            ContactAliasOutcome080.Failed
        }
    }

    /**
     * Returns the named string field. A missing, non-primitive or non-string value throws, and
     * publish reports that as Failed.
     */
    private fun field(value: JsonObject, name: String): String =
        (value[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?: throw IllegalArgumentException("incomplete_contact_match")
}
