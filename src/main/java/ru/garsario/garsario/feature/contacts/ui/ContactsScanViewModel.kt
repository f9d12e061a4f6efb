/*
 * Drives a contact-scan screen through one state flow and two event channels. A caller first calls
 * begin, then passes the permission outcome to onPermissionResult. That method either records a
 * denial, or shows saved matches and then replaces them with a fresh phone-book scan. User actions
 * such as write go through act, which lets one run at a time via the busy flag and turns failures
 * into messages.
 */
package ru.garsario.garsario.feature.contacts.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.contacts.data.ContactActions
import ru.garsario.garsario.feature.contacts.data.ContactsRepository
import ru.garsario.garsario.feature.contacts.data.MatchedContact

/**
 * База сканирования контактов.
 */
abstract class ContactsScanViewModel(
    private val repo: ContactsRepository,
    protected val actions: ContactActions,
) : ViewModel() {

    /**
     * Subclasses write this flow directly, while the UI only reads it through state.
     */
    protected val mutableState = MutableStateFlow(ContactsUiState())
    val state: StateFlow<ContactsUiState> = mutableState.asStateFlow()

    /** Единоразовые команды для навигации. */
    private val _routes = Channel<Any>(Channel.BUFFERED)
    /**
     * A buffered channel read through receiveAsFlow queues each route until it is collected and
     * hands it to a single collector, with no replay on resubscribe.
     */
    val routes: Flow<Any> = _routes.receiveAsFlow()

    /** Сообщения об ошибках/исходах для UI. */
    private val _messages = Channel<String?>(Channel.BUFFERED)
    val messages: Flow<String?> = _messages.receiveAsFlow()

    /**
     * Переводит экран в «идёт сканирование».
     * Возвращает false, если сканирование уже идёт.
     */
    fun begin(askingPermission: Boolean): Boolean {
        // loading is the reentry guard: a second call during a scan returns false and leaves state
        // unchanged.
        if (mutableState.value.loading) return false
        mutableState.update {
            it.copy(
                started = true,
                loading = true,
                awaitingPermission = askingPermission,
                denied = false,
            )
        }
        return true
    }

    /**
     * Итог запроса разрешения [android.Manifest.permission.READ_CONTACTS].
     * Отказ — не ошибка, а состояние [ContactsUiState.denied].
     */
    fun onPermissionResult(granted: Boolean) {
        if (!granted) {
            mutableState.update {
                it.copy(loading = false, loaded = true, awaitingPermission = false, denied = true)
            }
            return
        }
        // loading stays true through the saved lookup, and only the phone-book outcome clears it.
        mutableState.update { it.copy(loading = true, awaitingPermission = false) }
        viewModelScope.launch {
            var savedFound = false
            // Сохранённые связи показываем до чтения телефонной книги.
            if (mutableState.value.matches.isEmpty()) {
                // A failed saved lookup becomes null, so the phone-book scan still runs.
                val saved = runCatching { repo.saved() }.getOrNull()
                if (!saved.isNullOrEmpty()) {
                    savedFound = true
                    mutableState.update { it.copy(loaded = true, matches = saved) }
                }
            }
            try {
                // Телефонную книгу сканируем всегда.
                val found = repo.findInPhoneBook()
                mutableState.update {
                    it.copy(loading = false, loaded = true, matches = found, error = null)
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported as an error.
                throw e
            } catch (e: SecurityException) {
                // A SecurityException here counts as a denial and clears any saved matches already
                // shown.
                mutableState.update {
                    it.copy(loading = false, loaded = true, denied = true, matches = emptyList())
                }
            } catch (e: Exception) {
                mutableState.update { it.copy(loading = false, loaded = true, error = e) }
                // Matches are kept on error, and a message is sent only when matches were on
                // screen before this run, because saved matches loaded in this run set savedFound.
                if (mutableState.value.matches.isNotEmpty() && !savedFound) _messages.send(contactsErrorText(e))
            }
        }
    }

    /** Написать контакту: открыть личный чат с ним. */
    fun write(c: MatchedContact) = act { _routes.send(actions.directChat(c)) }

    protected fun act(block: suspend () -> Unit) {
        // The call is dropped while another action runs, and the finally block resets busy even on
        // failure or cancellation.
        if (mutableState.value.busy) return
        mutableState.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(contactsErrorText(e))
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    protected suspend fun say(text: String?) {
        // Suspends only when the channel buffer is full.
        _messages.send(text)
    }
}
