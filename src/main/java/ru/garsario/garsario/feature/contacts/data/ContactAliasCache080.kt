/*
 * Stores one contact alias snapshot per owner id; read returns null when there is none, and write
 * or delete may throw.
 */
package ru.garsario.garsario.feature.contacts.data

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface ContactAliasCache080 {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun write(ownerId: String, snapshot: ContactAliasSnapshot080)

    fun read(ownerId: String): ContactAliasSnapshot080?

    @Throws(NoSuchAlgorithmException::class)
    fun delete(ownerId: String)
}
