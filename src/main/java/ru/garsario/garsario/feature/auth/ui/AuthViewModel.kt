package ru.garsario.garsario.feature.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository

/**
 * Обе вкладки экрана входа/регистрации. Каждое состояние — свой [StateFlow]. Ошибка берётся
 * строкой из состояния репозитория вместе со счётчиком попыток.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val auth: AuthRepository,
    settings: AppSettingsRepository,
    /** Источник текущей версии условий. */
    private val safety: SafetyRepository,
) : ViewModel() {

    private val _login = MutableStateFlow(LoginUiState())
    val login: StateFlow<LoginUiState> = _login.asStateFlow()

    private val _register = MutableStateFlow(RegisterUiState())
    val register: StateFlow<RegisterUiState> = _register.asStateFlow()

    /**
     * Shared by both tabs. It is bumped only on failure.
     */
    private var attempt = 0L

    /** Актуальная версия условий для регистрации; null ⇒ поле не отправляется. */
    @Volatile private var termsVersion: String? = null

    init {
        // Заранее подгружаем версию условий, чтобы она была готова к регистрации.
        viewModelScope.launch { safety.legalMeta()?.let { termsVersion = it.termsVersion } }
    }

    /** URL фонового изображения из настроек. */
    val heritageUrl =
        settings.state.map { it.heritageImageUrl }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            settings.state.value.heritageImageUrl,
        )

    /** Повторный вызов во время загрузки игнорируется. */
    fun login(identifier: String, password: String) {
        // loading is set synchronously before launch, so a second tap in the same frame is
        // rejected.
        if (_login.value.loading) return
        // A fresh state also clears any failure still showing.
        _login.value = LoginUiState(loading = true)
        viewModelScope.launch {
            val ok = auth.login(identifier.trim(), password)
            _login.value =
                LoginUiState(
                    loading = false,
                    failure = if (ok) {
                        null
                    } else {
                        // Сообщение об ошибке берём из состояния репозитория.
                        AuthFailure(++attempt, auth.state.value.error)
                    },
                )
        }
    }

    fun register(form: RegisterForm) {
        if (_register.value.loading) return
        _register.value = RegisterUiState(loading = true)
        viewModelScope.launch {
            // Принял условия ⇒ приклеиваем текущую версию; если её ещё нет — догружаем с таймаутом.
            var version = termsVersion
            // If the prefetch hasn't finished, wait at most 3 seconds. On timeout or no metadata,
            // the version stays null and acceptTerms is sent without termsVersion. Null is stored
            // back, so the next register tries the fetch again.
            if (form.acceptTerms && version == null) {
                version = withTimeoutOrNull(3_000) {
                    safety.legalMeta()?.termsVersion
                }
                termsVersion = version
            }
            // Without consent the form goes as is; toRequestBody ignores termsVersion then anyway.
            val bound = if (form.acceptTerms) form.copy(termsVersion = version) else form
            val ok = auth.register(bound.toRequestBody())
            _register.value =
                RegisterUiState(
                    loading = false,
                    failure = if (ok) null else AuthFailure(++attempt, auth.state.value.error),
                )
        }
    }

    /** Ошибку показали — сбрасываем её. */
    fun loginFailureShown() {
        // update keeps loading and only clears the failure.
        _login.update { it.copy(failure = null) }
    }

    fun registerFailureShown() {
        _register.update { it.copy(failure = null) }
    }
}

fun RegisterForm.toRequestBody() = buildJsonObject {
    put("phone", phone)
    put("firstName", firstName)
    put("lastName", lastName)
    // Null optional fields are left out of the JSON rather than sent as null.
    secondName?.let { put("secondName", it) }
    maidenName?.let { put("maidenName", it) }
    gender?.let { put("gender", it) }
    birthDate?.let { put("birthDate", it) }
    birthYearOnly?.let { put("birthYearOnly", it) }
    login?.let { put("login", it) }
    put("password", password)
    // Версия условий отправляется только вместе с согласием и только непустой.
    if (acceptTerms) {
        put("acceptTerms", true)
        // A blank version like "  " trims to empty and is omitted.
        termsVersion?.trim()?.takeIf { it.isNotEmpty() }?.let { put("termsVersion", it) }
    }
}
