package ru.garsario.garsario.feature.chats.ui.games

import javax.inject.Inject

import retrofit2.Retrofit

/** DI handle over the JSON-object chat games API. */
class ChatGamesRepository @Inject constructor(retrofit: Retrofit) {
    /**
     * Retrofit builds this proxy from the interface annotations, once per repository.
     */
    val api: ChatGamesApi = retrofit.create(ChatGamesApi::class.java)
}
