/*
 * Holds the Android Keystore provider name as a constant visible only within this file.
 */
package ru.garsario.garsario.core.storage.migration

private const val ANDROID_KEYSTORE = "AndroidKeyStore"
