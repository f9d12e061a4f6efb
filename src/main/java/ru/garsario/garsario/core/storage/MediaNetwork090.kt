/*
 * Network types; each key string forms part of stored preference names.
 */
package ru.garsario.garsario.core.storage

enum class MediaNetwork090(val key: String) { Wifi("wifi"), Mobile("mobile"), Roaming("roaming") }
