/*
 * Each network status carries its own user-facing label, and Online carries an empty one.
 */
package ru.garsario.garsario.core.net

enum class NetStatus(val text: String) {
    Online(""),
    NoInternet("Нет интернета"),
    NoServer("Нет связи с VARLO"),
    Reconnecting("Переподключение…"),
    ServiceUnavailable("Сервис VARLO временно недоступен")
}
