package ru.garsario.garsario.core.config

object AppConfig {
    const val API_BASE_URL = "https://backend.example"
    const val API_PREFIX = "$API_BASE_URL/api"
    const val SOCKET_URL = API_BASE_URL

    fun mediaUrl(path: String?): String? {
        // Null or empty paths give null; other values not starting with "http" are joined to
        // API_BASE_URL, so "/a.png" becomes API_BASE_URL + "/a.png".
        if (path.isNullOrEmpty()) return null
        return if (path.startsWith("http")) path else "$API_BASE_URL$path"
    }
}
