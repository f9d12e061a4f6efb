/*
 * Backs a screen for writing a feed post. The editable form lives in one MutableStateFlow, which
 * is combined with the user's family memberships into the exposed UiState. One-off texts go
 * through a buffered channel. Photo picks are de-duplicated and capped at MAX_PHOTOS. Submit
 * prepares each photo in turn, passes the text, family and prepared photos to the feed repository
 * while updating a progress text, and always discards the prepared photos at the end. While
 * saving, family and photo edits are ignored, but text edits are not.
 */
package ru.garsario.garsario.feature.feed.ui

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.CreatePostRoute
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.feature.feed.data.FeedRepository
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep
import ru.garsario.garsario.feature.feed.data.PreparedPhoto

/**
 * Создание поста в ленте. Опц. привязка к одобренной семье автора,
 * опц. прикреплённые фото (не больше [MAX_PHOTOS]).
 * После сохранения в форме выставляется `done`.
 */
@HiltViewModel
class CreatePostViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: FeedRepository,
    private val families: FamiliesRepository,
    private val prep: PostPhotoPrep,
) : ViewModel() {

    data class Form(
        val text: String = "",
        val familyId: String? = null,
        /** content URI-и выбранных (ещё не подготовленных) фото. */
        val photos: List<Uri> = emptyList(),
        val saving: Boolean = false,
        /** Ход относительно фото: "Готовим фото i из n…" →
         *  "Загружаем фото i из n…". null — отсутствие текста к спиннеру. */
        val progress: String? = null,
        val done: Boolean = false,
    ) {
        /**
         * Submit also trims the text, so whitespace-only text never gets through.
         */
        val canSubmit get() = text.isNotBlank() && !saving
    }

    data class UiState(
        val form: Form = Form(),
        /** null = грузим; иначе одобренные семьи (может быть пусто). */
        val families: List<Family>? = null,
    )

    /**
     * The preselected family comes from the CreatePostRoute arguments and may be null.
     */
    private val form = MutableStateFlow(Form(familyId = savedState.toRoute<CreatePostRoute>().familyId))

    /** Одноразовые сообщения (лимит фото, ошибки подготовки фото и сохранения поста). */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * With receiveAsFlow, each message goes to only one collector. The buffer lets trySend succeed
     * with no active collector until the buffer fills.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * The families list stays null while the memberships list is null. The initial value uses
     * form.value, so the route's family is present before the first combine runs.
     */
    val state: StateFlow<UiState> = combine(
        form,
        families.mine,
    ) { f, list ->
        UiState(
            form = f,
            // Только одобренные членства — ожидающие/отклонённые не показываем.
            families = list?.filter { it.isApproved }?.map { it.family },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState(form = form.value))

    init {
        // Обновляем список семей для выбора.
        viewModelScope.launch { families.refreshMine() }
    }

    fun onText(text: String) = form.update { it.copy(text = text) }
    /**
     * Ignored while saving, because submit has already captured familyId.
     */
    fun onFamily(familyId: String?) = form.update { if (it.saving) it else it.copy(familyId = familyId) }

    fun addPhotos(uris: List<Uri>) {
        if (form.value.saving || uris.isEmpty()) return
        // Example: 8 photos plus 4 new ones, one a duplicate, gives 11. That exceeds 10, so a
        // message is sent and only the first 10 are kept, which drops the last new pick.
        val merged = (form.value.photos + uris).distinct()
        if (merged.size > MAX_PHOTOS) _messages.trySend("К записи можно приложить не больше $MAX_PHOTOS фото")
        form.update { it.copy(photos = merged.take(MAX_PHOTOS)) }
    }

    /**
     * Because addPhotos de-duplicates the list, removing the first match removes the photo
     * completely.
     */
    fun removePhoto(uri: Uri) = form.update { if (it.saving) it else it.copy(photos = it.photos - uri) }

    fun submit() {
        // Snapshot taken before launch, so text edits during saving do not change this post.
        val f = form.value
        val text = f.text.trim()
        if (!f.canSubmit || text.isEmpty()) return
        // Setting saving before launching makes a second tap fail canSubmit.
        form.update { it.copy(saving = true, progress = null) }
        viewModelScope.launch {
            val prepared = ArrayList<PreparedPhoto>()
            val total = f.photos.size
            try {
                // Готовим фото по одному, показывая ход в спиннере.
                f.photos.forEachIndexed { i, uri ->
                    form.update { it.copy(progress = "Готовим фото ${i + 1} из $total…") }
                    val photo = try {
                        prep.prepare(uri)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        form.update { it.copy(saving = false, progress = null) }
                        _messages.send(
                            if (total > 1) "Не получилось прочитать фото ${i + 1}. Уберите его или выберите другое"
                            else "Не получилось прочитать фото. Выберите другое"
                        )
                        // Leaving the coroutine here still runs the outer finally, which discards
                        // the photos prepared so far.
                        return@launch
                    }
                    prepared += photo
                }
                // The repository's callback value n is shown as "n of total" during upload.
                repo.createPost(text, f.familyId, prepared) { n ->
                    form.update { it.copy(progress = "Загружаем фото $n из $total…") }
                }
                form.update { it.copy(saving = false, progress = null, done = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                form.update { it.copy(saving = false, progress = null) }
                _messages.send(e.feedErrorText())
            } finally {
                // Подготовленные файлы больше не нужны при любом исходе.
                prep.discard(prepared)
            }
        }
    }

    companion object {
        /**
         * Used by addPhotos for trimming and in the limit message text.
         */
        const val MAX_PHOTOS = 10
    }
}
