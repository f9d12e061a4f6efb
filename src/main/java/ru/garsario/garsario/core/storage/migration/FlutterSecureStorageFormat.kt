/*
 * Constants describing where the legacy secure storage sits: SharedPreferences file names, a
 * Keystore alias, pref names for the algorithm settings and the wrapped AES keys, androidx keyset
 * entries and the short value names. Nothing here reads storage. The only computation is fullKey,
 * which joins KEY_PREFIX, an underscore and a short name to form the stored key.
 */
package ru.garsario.garsario.core.storage.migration

/**
 * Где и в каком виде Flutter оставлял секреты.
 */
internal object FlutterSecureStorageFormat {
    const val PREFS_NAME = "FlutterSecureStorage"
    const val KEY_PREFS_NAME = "FlutterSecureKeyStorage"

    /**
     * Default master key alias used by androidx security-crypto in Android Keystore.
     */
    const val MASTER_KEY_ALIAS = "_androidx_security_master_key_"

    const val ALGORITHM_KEY_PREF = "FlutterSecureSAlgorithmKey"
    const val ALGORITHM_STORAGE_PREF = "FlutterSecureSAlgorithmStorage"

    const val KEY_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg"

    // Полное имя ключа: префикс, подчёркивание и имя.
    fun fullKey(name: String): String = "${KEY_PREFIX}_$name"

    /**
     * There are two separate pref names for the wrapped AES key, one for CBC and one for GCM.
     */
    const val AES_KEY_PREF_CBC = "VGhuxyIjpuW0bJBxx9X0NYGxwaLiQYOkY5HmHRLotC5kODchZGHYLdEXZLdW"

    const val AES_KEY_PREF_GCM = "VGhjibCjjrA9gGTuh6F6CQAoxhoFUNHlH1HqGSReyL3yVGjbZQVEWlAXWKsI"

    /**
     * These are the entry names under which androidx EncryptedSharedPreferences keeps its key and
     * value keysets.
     */
    const val ESP_KEY_KEYSET = "__androidx_security_crypto_encrypted_prefs_key_keyset__"

    const val ESP_VALUE_KEYSET = "__androidx_security_crypto_encrypted_prefs_value_keyset__"

    const val ACCESS_TOKEN = "access_token"
    const val REFRESH_TOKEN = "refresh_token"
    const val USER_PROFILE = "user_profile"
    const val TEXT_SCALE = "text_scale"
    const val WEAK_NET_MODE = "weak_net_mode"
    const val AUDIO_ROUTE_PREF = "call_audio_route_pref"
    const val EVENT_BADGE_DAYS = "event_badge_days"

    /**
     * Repeats the literal values of the seven constants above instead of referring to them, so a
     * renamed constant must be renamed here too.
     */
    val ALL_KEYS = listOf(
        "access_token", "refresh_token", "user_profile",
        "text_scale", "weak_net_mode", "call_audio_route_pref", "event_badge_days",
    )
}
