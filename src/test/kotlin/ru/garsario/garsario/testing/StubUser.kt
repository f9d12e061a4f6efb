package ru.garsario.garsario.testing

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.Retrofit
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.chats.data.ChatsApi

/**
 * Another user of the stub beside the one driving the app: the app's own Retrofit APIs with this
 * user's bearer token, apart from the app's token store. Needs the stub running ([StubServerRule]).
 */
class StubUser private constructor(val id: String, token: String) {
    val retrofit: Retrofit = NetworkModule.provideRetrofit(
        NetworkModule.provideBareClient().newBuilder()
            // A fresh connection each call: the stub drops idle keep-alive connections the pool would reuse.
            .addInterceptor {
                it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").header("Connection", "close").build())
            }
            .build(),
        NetworkModule.provideApiPrefix(),
    )
    val chats: ChatsApi = retrofit.create(ChatsApi::class.java)

    companion object {
        private fun auth() = NetworkModule.provideRetrofit(NetworkModule.provideBareClient(), NetworkModule.provideApiPrefix())
            .create(AuthApi::class.java)

        /** Registers [login] (first name [name], surname [lastName], password "secret12") and signs it in. */
        fun register(login: String, name: String, phone: String, lastName: String = "Тестов"): StubUser = runBlocking {
            auth().register(
                buildJsonObject {
                    put("phone", phone); put("firstName", name); put("lastName", lastName)
                    put("password", "secret12"); put("login", login); put("acceptTerms", true)
                },
            ).let { StubUser(it.user.id, it.accessToken) }
        }

        fun login(identifier: String, password: String): StubUser = runBlocking {
            auth().login(buildJsonObject { put("identifier", identifier); put("password", password) })
                .let { StubUser(it.user.id, it.accessToken) }
        }
    }
}
