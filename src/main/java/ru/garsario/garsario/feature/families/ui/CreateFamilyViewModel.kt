/*
 * Creates a family through FamiliesRepository and reports progress through two channels: a saving
 * StateFlow and a stream of one-shot outcomes. create trims the input and calls repo.create. On
 * success it refreshes the user's memberships before emitting Created. On failure it clears saving
 * and emits Failed, with text chosen by createError. After a success, saving stays true, so any
 * later create call returns at once.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Family

/**
 * Создание фамилии: создатель сразу становится её модератором.
 */
@HiltViewModel
class CreateFamilyViewModel @Inject constructor(
    private val repo: FamiliesRepository,
    auth: AuthRepository,
) : ViewModel() {

    /** Фамилия текущего пользователя, пустая без пользователя. */
    val userLastName: String = auth.state.value
        .user?.lastName.orEmpty()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /** Исход попытки создания. */
    sealed interface Outcome {
        data class Failed(val message: String) : Outcome
        data class Created(val notice: String) : Outcome
    }

    /**
     * The buffered channel keeps outcomes until they are collected, and receiveAsFlow hands each
     * one to a single collector only.
     */
    private val _outcomes = Channel<Outcome>(Channel.BUFFERED)
    val outcomes: Flow<Outcome> = _outcomes.receiveAsFlow()

    fun create(name: String, description: String) {
        // viewModelScope runs on Main.immediate, so when this is called from the main thread the
        // coroutine sets saving to true before create returns. A second tap then stops here.
        if (_saving.value) return
        viewModelScope.launch {
            _saving.value = true
            val result = try {
                Result.success(repo.create(DartCompat.trim(name), DartCompat.trim(description)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.onSuccess { family ->
                repo.refreshMine()
                _outcomes.send(Outcome.Created(createdNotice(family)))
            }
            result.onFailure {
                _saving.value = false
                _outcomes.send(
                    Outcome.Failed(
                        createError(ApiErrors.status(it), ApiErrors.message(it, "")),
                    ),
                )
            }
        }
    }

    /**
     * Example: validateName(" А ") trims the name to length 1 and returns the prompt.
     * createError(500, "Совпадает") matches after lowercasing, and createError(null, "") gives the
     * general message.
     */
    companion object {
        /** null = ок. */
        fun validateName(name: String): String? =
            if (DartCompat.trim(name).length < 2) "Введите фамилию" else null

        /** Сообщение об успешном создании; упоминает ожидание одобрения, если оно есть. */
        fun createdNotice(family: Family): String =
            if (family.isAwaitingApproval)
                "Фамилия создана, вы её модератор. Другие найдут её после " +
                    "одобрения администратором"
            else
                "Фамилия создана, вы её модератор"

        /** 403 или упоминание совпадения — отказ из-за чужой фамилии, иначе общее сообщение. */
        fun createError(httpStatus: Int?, serverMessage: String): String =
            if (httpStatus == 403 || serverMessage.lowercase().contains("совпад"))
                "Создать можно только свою фамилию (совпадающую с вашей)"
            else "Не удалось создать фамилию"
    }
}
