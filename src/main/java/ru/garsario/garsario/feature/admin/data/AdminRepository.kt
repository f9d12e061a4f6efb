/*
 * Wraps AdminApi and turns its raw JSON replies into AdminStats and AdminUser. It also builds the
 * one-field JSON bodies that the flag endpoints expect.
 */
package ru.garsario.garsario.feature.admin.data

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.config.AppConfig

@Singleton
class AdminRepository @Inject constructor(
    private val api: AdminApi,
) {
    suspend fun stats(): AdminStats = AdminStats.fromJson(api.stats())

    /**
     * A blank or whitespace-only search becomes null, so no filter is sent. Any entry whose
     * parsing throws is dropped rather than failing the whole list.
     */
    suspend fun users(q: String? = null): List<AdminUser> =
        api.users(q?.trim()?.takeIf { it.isNotEmpty() })
            .mapNotNull { runCatching { AdminUser.fromJson(it) }.getOrNull() }

    /**
     * Sends {"isAdmin": value}; setActive below sends the same shape with isActive.
     */
    suspend fun setAdmin(id: String, value: Boolean) =
        api.setAdmin(id, buildJsonObject { put("isAdmin", value) })

    suspend fun setActive(id: String, value: Boolean) =
        api.setActive(id, buildJsonObject { put("isActive", value) })

    /** Загружает фото heritage и возвращает его URL. */
    suspend fun uploadHeritage(file: File): String? {
        // The file goes under the form field file with a fixed heritage.jpg name and JPEG type,
        // whatever the local file is.
        val part = MultipartBody.Part.createFormData(
            "file", "heritage.jpg", file.asRequestBody("image/jpeg".toMediaType()),
        )
        val r = api.uploadHeritage(part)
        return AppConfig.mediaUrl(r.text("url"))
    }
}
