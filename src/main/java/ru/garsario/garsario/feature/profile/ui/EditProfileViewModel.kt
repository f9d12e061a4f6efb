/*
 * Holds the profile edit form for the signed-in user as Compose state, filled once from the auth
 * state's current user. save checks the form through ProfileEdit and sends it to the users
 * repository on a coroutine. Success is signalled on saved, and failures arrive as text on
 * messages. Avatar uploads go through the uploader, and its busy flag drives avatarBusy.
 */
package ru.garsario.garsario.feature.profile.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.AvatarUploader
import ru.garsario.garsario.feature.profile.data.ProfileEdit
import ru.garsario.garsario.feature.profile.data.uploadErrorReason
import ru.garsario.garsario.feature.users.data.UsersRepository

@HiltViewModel
class EditProfileViewModel @Inject constructor(
    auth: AuthRepository,
    private val users: UsersRepository,
    private val avatars: AvatarUploader,
) : ViewModel() {

    /**
     * Read once at construction, so later auth state changes update user but never refill the form
     * fields.
     */
    private val initial = auth.state.value.user

    var lastName by mutableStateOf(initial?.lastName ?: "")
    var firstName by mutableStateOf(initial?.firstName ?: "")
    var secondName by mutableStateOf(initial?.secondName ?: "")
    var middleName by mutableStateOf(initial?.middleName ?: "")
    var gender by mutableStateOf(ProfileEdit.normalizeGender(initial?.gender))
    var maritalStatus by mutableStateOf(ProfileEdit.normalizeMarital(initial?.maritalStatus))
    var bio by mutableStateOf(initial?.bio ?: "")
    var birth by mutableStateOf(Names.parseBirthDate(initial?.birthDate))
        private set
    /**
     * Only an exact true becomes true; a missing user or a null flag both give false.
     */
    var birthYearOnly by mutableStateOf(initial?.birthYearOnly == true)
        private set
    var showErrors by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set

    // Дата задана пользователем вручную через pickBirth
    private var birthPicked = false

    /**
     * Started eagerly with initial as its first value, so value is current even before the UI
     * collects.
     */
    val user = auth.state
        .map { it.user }
        .stateIn(viewModelScope, SharingStarted.Eagerly, initial)
    val avatarBusy = avatars.busy

    /**
     * Buffered, so send does not suspend while no screen is collecting; receiveAsFlow hands each
     * message to a single collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    /**
     * Conflated: several unread save signals collapse into one.
     */
    private val _saved = Channel<Unit>(Channel.CONFLATED)
    val saved = _saved.receiveAsFlow()

    fun captureUri(): Uri = avatars.captureUri()

    /**
     * A picked full date turns off year-only mode and marks birth as user-chosen, which form()
     * passes on.
     */
    fun pickBirth(date: LocalDate) {
        birth = date
        birthYearOnly = false
        birthPicked = true
    }

    fun uploadAvatar(uri: Uri) {
        // Ignores the request while the uploader reports an upload in progress.
        if (avatars.busy.value) return
        viewModelScope.launch {
            avatars.upload(uri).await().onFailure { error ->
                _messages.send("Ошибка загрузки: ${uploadErrorReason(error)}")
            }
        }
    }

    fun form() = ProfileEdit(
        lastName = lastName,
        firstName = firstName,
        secondName = secondName,
        middleName = middleName,
        gender = gender,
        maritalStatus = maritalStatus,
        birth = birth,
        birthPicked = birthPicked,
        bio = bio,
    )

    fun save() {
        if (saving) return
        // Set before validation, so missing names are shown even when save stops here.
        showErrors = true
        val form = form()
        if (form.lastNameMissing || form.firstNameMissing) return
        // Stays true after a successful update, so further taps are ignored once saved has fired.
        saving = true
        viewModelScope.launch {
            try {
                users.updateProfile(form.toBody())
                _saved.send(Unit)
            } catch (error: Exception) {
                // Only failure clears the flag, letting the user retry.
                saving = false
                _messages.send("Ошибка: ${ApiErrors.message(error)}")
            }
        }
    }
}
