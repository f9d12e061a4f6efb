package ru.garsario.garsario.core.storage.migration

/**
 * Алгоритм, которым flutter_secure_storage шифровал свой ключ в Android KeyStore.
 * Алиас ключа зависит от имени пакета старой сборки.
 */
enum class LegacyKeyAlgorithm(
    val storedName: String,
    val aliasSuffix: String,
) {
    RSA_ECB_PKCS1("RSA_ECB_PKCS1Padding", ".FlutterSecureStoragePluginKey"),

    RSA_ECB_OAEP_SHA256("RSA_ECB_OAEPwithSHA_256andMGF1Padding", ".FlutterSecureStoragePluginKeyOAEP"),
    ;

    /**
     * For package "a.b" and RSA_ECB_PKCS1 this gives "a.b.FlutterSecureStoragePluginKey".
     */
    fun keyAlias(packageName: String): String = "$packageName$aliasSuffix"

    companion object {
        /**
         * Returns null for an unknown name; falling back to DEFAULT is left to the caller.
         */
        fun fromStored(name: String): LegacyKeyAlgorithm? = entries.firstOrNull { it.storedName == name }

        val DEFAULT = RSA_ECB_PKCS1
    }
}
