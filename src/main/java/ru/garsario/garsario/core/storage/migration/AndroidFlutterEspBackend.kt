/*
 * Opens the encrypted preferences store that FlutterSecureStorage writes and hands it to the
 * migration code through the FlutterEsp interface. hasMasterKey only asks Android Keystore whether
 * the master key alias exists, so a caller can check it before calling open. open builds the
 * master key and the EncryptedSharedPreferences file with fixed names and schemes, then wraps the
 * result in EspAdapter. Reads pass straight through, while writes and removals are committed
 * synchronously and report a failed disk write as IOException.
 */
package ru.garsario.garsario.core.storage.migration

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.security.KeyStore
import javax.inject.Inject

/**
 * Реализация на Android [EncryptedSharedPreferences]/[MasterKey] с параметрами хранилища
 * `FlutterSecureStorage`.
 *
 * [hasMasterKey] только проверяет наличие `_androidx_security_master_key_` в Android Keystore
 * и ничего не создаёт; [open] на отсутствующем мастер-ключе создал бы новый ключ.
 */
class AndroidFlutterEspBackend @Inject constructor(
    @ApplicationContext private val context: Context,
) : FlutterEspBackend {

    override fun hasMasterKey(): Boolean {
        // load(null) initialises the AndroidKeyStore instance; querying a KeyStore that was never
        // loaded throws KeyStoreException.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return keyStore.containsAlias("_androidx_security_master_key_")
    }

    override fun open(): FlutterEsp {
        // FlutterSecureStorage: MasterKey AES-256-GCM, keyAlias `_androidx_security_master_key_`,
        // файл `FlutterSecureStorage`, AES256_SIV + AES256_GCM.
        val masterKey = MasterKey.Builder(context)
            .setKeyGenParameterSpec(
                KeyGenParameterSpec.Builder(
                    "_androidx_security_master_key_",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setKeySize(256)
                    .build(),
            )
            .build()

        // The file name and both encryption schemes must be the ones the Flutter store was written
        // with, or its existing entries cannot be decrypted.
        val prefs = EncryptedSharedPreferences.create(
            context,
            "FlutterSecureStorage",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        return EspAdapter(prefs)
    }

    /** Адаптер ESP под интерфейс домена. */
    private class EspAdapter(private val esp: SharedPreferences) : FlutterEsp {
        /**
         * A key that is absent yields null, because null is the default passed.
         */
        override fun getString(fullKey: String): String? = esp.getString(fullKey, null)

        override fun putString(fullKey: String, value: String) {
            // commit(), не apply(): неудачная запись на диск сообщается исключением.
            if (!esp.edit().putString(fullKey, value).commit()) {
                throw IOException("запись ESP не легла на диск")
            }
        }

        override fun remove(fullKey: String) {
            // Same synchronous check as in putString, applied to removal.
            if (!esp.edit().remove(fullKey).commit()) {
                throw IOException("удаление из ESP не легло на диск")
            }
        }
    }
}
