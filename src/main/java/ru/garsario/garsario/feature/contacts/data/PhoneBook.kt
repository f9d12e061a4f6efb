/*
 * Reads phone numbers and display names from the device contacts provider on the IO dispatcher.
 * The public entries and numbers calls share readEntries in lenient mode, which returns an empty
 * or partial list when the provider or the number column is missing. snapshotEntries080 uses
 * strict mode, which throws instead. snapshotNumbers114 is a separate strict read that also
 * applies the StoryContactMatch114 row and length limits while it scans. Strict reads check the
 * permission both before and after the query, so a grant revoked mid-read fails the call instead
 * of returning data.
 */
package ru.garsario.garsario.feature.contacts.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Читает телефонную книгу: номера и имена контактов.
 */
@Singleton
class PhoneBook @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * The name is the trimmed display name, or empty when the column or value is absent.
     */
    data class Entry(val number: String, val name: String)

    /**
     * Checks READ_CONTACTS on every call without caching, so each call sees the current grant.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED

    /** Сырые номера контактов устройства. */
    suspend fun numbers(): List<String> = entries().map { it.number }

    /** Номера вместе с именами. */
    suspend fun entries(): List<Entry> = readEntries(requireComplete = false)

    /** Whole-book snapshot; fails unless permission, provider and both columns are available. */
    internal suspend fun snapshotEntries080(): List<Entry> =
        readEntries(requireComplete = true)

    /** Whole-book raw snapshot of numbers, bounded in row count and number length. */
    internal suspend fun snapshotNumbers114(): List<String> = withContext(Dispatchers.IO) {
        // Checks the permission before querying, and again after the scan, so a grant revoked
        // during the read still fails.
        if (!hasPermission()) throw SecurityException("contacts_permission_required")
        val values = mutableListOf<String>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ),
            null, null, null,
        )?.use { cursor ->
            val index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            // The display name column is required here although only numbers are collected, so a
            // provider without it fails as incomplete.
            val fullSnapshotColumns = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            if (index < 0 || fullSnapshotColumns < 0) {
                throw IOException("contacts_snapshot_incomplete")
            }
            var scanned = 0
            while (cursor.moveToNext()) {
                // Checks cancellation on every row, so a cancelled caller stops a long scan early.
                currentCoroutineContext().ensureActive()
                scanned += 1
                // Counts every row, including rows with empty numbers. Exactly MAX_INPUT (2000)
                // rows pass, and row 2001 throws.
                if (scanned > StoryContactMatch114.MAX_INPUT) {
                    throw IOException("story_contacts_raw_bounds")
                }
                // A null number becomes an empty string instead of being skipped, unlike
                // readEntries, so each row yields one value.
                val raw = cursor.getString(index).orEmpty()
                if (raw.length > StoryContactMatch114.MAX_RAW_CHARS) {
                    throw IOException("story_contacts_raw_bounds")
                }
                values += raw
            }
        } ?: throw IOException("contacts_provider_unavailable")
        // The result is returned only if the permission is still granted after the read.
        if (!hasPermission()) throw SecurityException("contacts_permission_required")
        values
    }

    private suspend fun readEntries(requireComplete: Boolean): List<Entry> =
        withContext(Dispatchers.IO) {
            // Lenient mode does no permission check up front and reads whatever the query returns.
            if (requireComplete && !hasPermission()) throw SecurityException("contacts_permission_required")
            val result = mutableListOf<Entry>()
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ),
                null, null, null,
            )?.use { c ->
                val numIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                // Only strict mode treats a missing column as an error.
                if (requireComplete && (numIdx < 0 || nameIdx < 0)) {
                    throw IOException("contacts_snapshot_incomplete")
                }
                // In lenient mode, a missing number column gives an empty result.
                if (numIdx < 0) return@use
                while (c.moveToNext()) {
                    // Rows with a null number are skipped, not kept as empty strings.
                    val num = c.getString(numIdx) ?: continue
                    // A missing name column or a null name gives an empty name.
                    val name = if (nameIdx >= 0) c.getString(nameIdx)?.trim().orEmpty() else ""
                    result += Entry(num, name)
                }
            } ?: if (requireComplete) {
                // In strict mode, a null cursor means the provider could not be reached.
                throw IOException("contacts_provider_unavailable")
            } else {
                // In lenient mode, a null cursor leaves the result empty.
                Unit
            }
            // The strict result is returned only if the permission is still granted after the
            // read.
            if (requireComplete && !hasPermission()) throw SecurityException("contacts_permission_required")
            result
        }
}
