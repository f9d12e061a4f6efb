package ru.garsario.garsario.feature.calls.screen

/**
 * Источник лиц для экрана звонка: разовые чтения по id.
 * По умолчанию ничего не знает и отвечает null.
 */
interface CallPeopleSource {
    /** Лицо из уже имеющихся данных. */
    suspend fun cached(userId: String): CallPerson? = null

    /** Лицо, загруженное заново. */
    suspend fun fetch(userId: String): CallPerson? = null

    /** Сведения о комнате звонка. */
    suspend fun room(roomId: String): CallRoomInfo? = null

    /** id своей учётной записи. */
    fun myUserId(): String? = null

    /**
     * Own account's avatar URL. Like every member here it answers null by default, so a source
     * overrides only what it knows.
     */
    fun myAvatarUrl(): String? = null

    /** Источник, которому нечего рассказать. */
    object None : CallPeopleSource
}
