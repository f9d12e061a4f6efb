/*
 * Renders a modal bottom sheet that adds a relative to the family tree or edits one, and hands the
 * result back through onSubmit together with the chosen relation. KinSheet holds every field in
 * local Compose state. When editing, that state is seeded from KinDraft.of(editing); when adding,
 * it comes from the selected relation. The private composables further down draw the chips, text
 * fields, birth box and visibility dropdown, and report changes back through callbacks. Editing
 * the last or first name sets searchQuery, which a keyed LaunchedEffect debounces before calling
 * the injected search. Submitting builds a KinDraft, hides the sheet, and calls onSubmit only
 * after the hide finishes.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

package ru.garsario.garsario.feature.tree.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.feature.tree.family.KinMatch
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinRelations
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.GlassMenuContent093
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

/**
 * Wait in milliseconds between the latest name edit and the search call. The search effect is
 * keyed on the query, so an edit inside this window cancels the pending wait and the 300 ms start
 * again.
 */
private const val SEARCH_DEBOUNCE_MS = 300L

/**
 * Bottom-sheet редактора родственника: тип родства, пол, ФИО, дата рождения, видимость
 * и привязка к найденному в приложении пользователю. Сохранение — `onSubmit(relation, draft)`.
 */
@Composable
fun KinSheet(
    allowed: List<String>?,
    editing: KinPerson?,
    editingEgo: Boolean,
    anchorGender: String?,
    search: suspend (String) -> List<KinMatch>,
    onDismiss: () -> Unit,
    onSubmit: (String, KinDraft) -> Unit,
) {
    // Edit mode depends only on a non-null editing person. It hides the relation chips, always
    // shows the gender chips, and switches the title and button text.
    val isEdit = editing != null
    // Keyed on editing, so the draft is rebuilt for a different person. The saveable fields below
    // read it only for their initial values. In add mode it is null and each field falls back to
    // its own default.
    val draft = remember(editing) { editing?.let { KinDraft.of(it) } }
    // Skipping the partially expanded state makes the sheet open fully. The same state object is
    // hidden before onSubmit is called.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Double-submit guard. Nothing resets it, so once the first valid tap sets it, later taps
    // during the hide animation do nothing.
    var submitting by remember { mutableStateOf(false) }

    // Defaults to the first allowed relation, or "spouse" when allowed is null or empty. In edit
    // mode no chips are shown, so this default is what reaches onSubmit.
    var relation by rememberSaveable { mutableStateOf(allowed?.firstOrNull() ?: "spouse") }
    // A saved draft gender wins. Otherwise the gender is derived from the relation, and for a
    // spouse also from anchorGender.
    var gender by rememberSaveable { mutableStateOf(draft?.gender ?: genderForRelation(anchorGender, relation)) }
    var lastName by rememberSaveable { mutableStateOf(draft?.lastName ?: "") }
    var maidenName by rememberSaveable { mutableStateOf(draft?.maidenName ?: "") }
    var firstName by rememberSaveable { mutableStateOf(draft?.firstName ?: "") }
    var middleName by rememberSaveable { mutableStateOf(draft?.middleName ?: "") }
    var secondName by rememberSaveable { mutableStateOf(draft?.secondName ?: "") }
    // A null birth shows the field in its empty style. It is filled by the date or year dialog at
    // the end of KinSheet.
    var birth by rememberSaveable { mutableStateOf(draft?.birth) }
    var birthYearOnly by rememberSaveable { mutableStateOf(draft?.birthYearOnly ?: false) }
    // Null stands for the "default" entry at the top of the visibility dropdown.
    var visibilityKolen by rememberSaveable { mutableStateOf(draft?.visibilityKolen) }
    var showBirthYearInTree by rememberSaveable { mutableStateOf(draft?.showBirthYearInTree ?: true) }
    // These four use remember rather than rememberSaveable. When saved state is restored, the
    // typed fields survive, but the chosen match, the result list and the pending query start
    // over.
    var matchedPerson by remember { mutableStateOf<KinMatch?>(null) }
    var matches by remember { mutableStateOf(emptyList<KinMatch>()) }
    var searching by remember { mutableStateOf(false) }
    // Null means no name has been edited yet, so no search runs when the sheet opens. An empty
    // string is different: it asks the effect to clear the list.
    var searchQuery by remember { mutableStateOf<String?>(null) }
    var showError by rememberSaveable { mutableStateOf(false) }
    var showBirthPicker by rememberSaveable { mutableStateOf(false) }
    var showYearPicker by rememberSaveable { mutableStateOf(false) }

    // Only the exact value "female" shows the maiden-name field.
    val isFemale = gender == "female"
    // In edit mode this reads the stored matchedUserId. In add mode it turns true once a search
    // result is tapped. In both cases it controls the birth-year checkbox row.
    val hasMatched = if (isEdit) editing?.matchedUserId != null else matchedPerson != null

    // Поиск совпадений с задержкой после изменения фамилии или имени.
    LaunchedEffect(searchQuery) {
        // A null query ends the effect and leaves the current matches as they are.
        val query = searchQuery ?: return@LaunchedEffect
        // An empty query clears the results at once, without waiting out the debounce.
        if (query.isEmpty()) { matches = emptyList(); return@LaunchedEffect }
        // Debounce. Say "Ив" is typed and "Ива" follows within 300 ms. The effect for "Ив" is
        // cancelled here, and only "Ива" reaches search.
        delay(SEARCH_DEBOUNCE_MS)
        // Set only after the wait, so the progress bar does not flicker while the user is still
        // typing.
        searching = true
        try {
            // The whole list is replaced with the new results; nothing is merged with the old
            // ones.
            matches = search(query)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by a newer query stops this coroutine, instead of
            // being swallowed by the general catch below.
            throw e
        } catch (e: Exception) {
            // Ошибка поиска: прежний список совпадений остаётся.
        } finally {
            // Runs on success, failure and cancellation after the wait, so the progress bar never
            // stays on.
            searching = false
        }
    }

    // Called only from last-name and first-name edits; middle and second names neither start a
    // search nor clear the error. If KinMatch.searchQuery returns null, it becomes an empty
    // string, which the effect treats as a request to clear the results.
    fun onNameChanged() {
        showError = false
        searchQuery = KinMatch.searchQuery(lastName, firstName) ?: ""
    }

    // Dismissing by swipe or scrim calls onDismiss directly and does not submit anything.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        val scheme = androidx.compose.material3.MaterialTheme.colorScheme
        // Vertical scrolling plus IME and navigation-bar padding keep the lower fields and the
        // button reachable above the keyboard.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().navigationBarsPadding()
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
        ) {
            Text(
                if (isEdit) "Изменить" else "Добавить родного",
                style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(16.dp))
            // Relation chips appear only when adding. A null allowed list produces no chips, while
            // relation still holds its "spouse" default.
            if (!isEdit) {
                FieldCaption("Кем приходится")
                // Tapping a chip sets the relation and also resets gender to the value derived for
                // it, overwriting any gender picked earlier.
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    (allowed ?: emptyList<String>()).forEach { r ->
                        RelationChip(r, selected = relation == r, onClick = {
                            relation = r
                            gender = genderForRelation(anchorGender, r)
                        })
                    }
                }
                Spacer(Modifier.height(14.dp))
            }

            // For the user's own card, the name, gender and birth inputs are replaced by a note.
            // The visibility field and, when linked, the birth-year checkbox stay.
            if (editingEgo) {
                // Для «Вы» имя, пол и дата рождения берутся из «Личных данных».
                Text(
                    "Имя, пол и дата рождения «Вы» берутся из «Личных данных» — меняйте их там.",
                    color = scheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
            } else {
                // Outside edit mode, the gender can be picked by hand only for a spouse; for other
                // relations it follows genderForRelation.
                if (isEdit || relation == "spouse") {
                    FieldCaption("Пол")
                    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GenderChip("Мужской", gender == "male", onClick = { gender = "male" })
                        GenderChip("Женский", gender == "female", onClick = { gender = "female" })
                    }
                    Spacer(Modifier.height(14.dp))
                }

                // The last-name field takes the error highlight but no helper text, so the message
                // appears once, under the first name.
                KinTextField(
                    lastName,
                    { lastName = it; onNameChanged() },
                    "Фамилия", XionIcons.badgeOutlined, showError, null,
                )
                // When hidden, maidenName keeps its value in state and is still put into the
                // submitted draft.
                if (isFemale) {
                    Spacer(Modifier.height(12.dp))
                    KinTextField(maidenName, { maidenName = it }, "Девичья фамилия (необязательно)", XionIcons.badgeOutlined, false, null)
                }
                Spacer(Modifier.height(12.dp))
                // The helper text is shown only while showError is set. Editing either name field
                // clears it through onNameChanged.
                KinTextField(
                    firstName,
                    { firstName = it; onNameChanged() },
                    "Имя", XionIcons.personOutline, showError,
                    if (showError) "Укажите фамилию или имя" else null,
                )
                Spacer(Modifier.height(12.dp))
                // Optional fields: they never set the error and do not touch the search query.
                KinTextField(middleName, { middleName = it }, "Отчество (необязательно)", XionIcons.personOutline, false, null)
                Spacer(Modifier.height(12.dp))
                KinTextField(secondName, { secondName = it }, "Второе имя (необязательно)", XionIcons.personOutline, false, null)

                Spacer(Modifier.height(12.dp))
                // Names.birthFieldLabel builds the shown text from birth and the year-only flag.
                // The two buttons only open the dialogs, which are composed outside the sheet.
                BirthField(
                    label = Names.birthFieldLabel(birth, birthYearOnly),
                    empty = birth == null,
                    onPickDate = { showBirthPicker = true },
                    onPickYear = { showYearPicker = true },
                )
            }

            // Shown only for a person linked to an app user, whether stored or just picked from
            // the results.
            if (hasMatched) {
                Spacer(Modifier.height(4.dp))
                // The whole row is toggleable with checkbox semantics, so tapping anywhere on it,
                // including the text, flips the value.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .toggleable(
                            value = showBirthYearInTree,
                            role = Role.Checkbox,
                            onValueChange = { showBirthYearInTree = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null onCheckedChange leaves click handling to the row, avoiding a second
                    // toggle and a duplicate accessibility node.
                    Checkbox(checked = showBirthYearInTree, onCheckedChange = null)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            "Показывать в древе",
                            style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            "Год рождения на карточке",
                            color = scheme.onSurfaceVariant,
                            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Shown in every mode, including the user's own card. The chosen value, or null for
            // the default, goes into the draft.
            VisibilityField(visibilityKolen, onChange = { visibilityKolen = it })

            // Match results are hidden for the user's own card, although searchQuery can only
            // change through the name fields, which are hidden there too.
            if (!editingEgo) {
                if (searching) LinearProgressIndicator(Modifier.fillMaxWidth().padding(8.dp))
                if (matches.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Найдены в приложении:",
                        color = scheme.onSurfaceVariant,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    )
                    // At most four results are listed. A result counts as selected when its id
                    // equals the picked match's id.
                    matches.take(4).forEach { m ->
                        val sel = matchedPerson?.id == m.id
                        // Tapping a result copies its non-null last, first and middle names into
                        // the fields and clears the error. It does not recompute searchQuery, so
                        // picking a result starts no new search.
                        ListItem(
                            headlineContent = { Text(m.fullName) },
                            modifier = Modifier.selectable(selected = sel, role = Role.RadioButton, onClick = {
                                matchedPerson = m
                                m.lastName?.let { lastName = it }
                                m.firstName?.let { firstName = it }
                                m.middleName?.let { middleName = it }
                                showError = false
                            }),
                            overlineContent = null,
                            supportingContent = { Text("@${m.login}") },
                            leadingContent = {
                                Icon(
                                    if (sel) XionIcons.checkCircle else XionIcons.personOutline,
                                    contentDescription = if (sel) "Выбран" else null,
                                    tint = if (sel) scheme.primary else scheme.onSurfaceVariant,
                                )
                            },
                            trailingContent = null,
                            colors = ListItemDefaults.colors(containerColor = scheme.surfaceContainerLow),
                            tonalElevation = ListItemDefaults.Elevation,
                            shadowElevation = ListItemDefaults.Elevation,
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // The draft is built from the current field values on every tap, including a maiden
            // name that may be hidden.
            Button(
                onClick = {
                    val d = KinDraft(
                        lastName = lastName, firstName = firstName, middleName = middleName,
                        secondName = secondName, maidenName = maidenName, gender = gender,
                        birth = birth, birthYearOnly = birthYearOnly, visibilityKolen = visibilityKolen,
                        showBirthYearInTree = showBirthYearInTree, matchedPerson,
                    )
                    if (editingEgo || d.hasName) {
                        // The name check is skipped for the user's own card. Otherwise
                        // KinDraft.hasName must hold, or showError is set and nothing is
                        // submitted.
                        if (!submitting) {
                            submitting = true
                            // invokeOnCompletion runs after the hide coroutine ends, whether it
                            // finished or was cancelled, so onSubmit follows the closing animation
                            // rather than racing it.
                            scope.launch { sheetState.hide() }.invokeOnCompletion { onSubmit(relation, d) }
                        }
                    } else { showError = true }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) { Text(if (isEdit) "Сохранить" else "Добавить") }
        }
    }

    // Remembered once, so the upper bound given to the dialogs stays fixed while this sheet stays
    // composed.
    val today = remember { LocalDate.now() }
    // With no birth set, the date dialog opens on January 1st thirty years before the current
    // year. Picking a full date clears the year-only flag.
    if (showBirthPicker) {
        KinBirthDateDialog(
            birth ?: LocalDate.of(today.year - 30, 1, 1),
            today,
            { birth = it; birthYearOnly = false; showBirthPicker = false },
            { showBirthPicker = false },
        )
    }
    // The year dialog opens on the stored year, or today's year minus 30. The chosen year becomes
    // a date from Names.yearOnlyBirthDate, and the year-only flag is set.
    if (showYearPicker) {
        KinBirthYearDialog(
            birth?.year ?: (today.year - 30),
            today,
            { year -> birth = Names.yearOnlyBirthDate(year); birthYearOnly = true; showYearPicker = false },
            { showYearPicker = false },
        )
    }
}

/**
 * A spouse's gender depends on the anchor person's gender through KinRelations.spouseGenderFor;
 * any other relation's gender comes from KinRelations.genderOf.
 */
private fun genderForRelation(anchorGender: String?, r: String): String =
    if (r == "spouse") KinRelations.spouseGenderFor(anchorGender) else KinRelations.genderOf(r)

@Composable
private fun FieldCaption(text: String) {
    // Muted caption with bottom padding, placed above the chip rows.
    Text(
        text,
        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
private fun KinTextField(
    value: String, onChange: (String) -> Unit, label: String, icon: ImageVector,
    isError: Boolean, helper: String?,
) {
    // Single-line field with word capitalisation. A null helper passes null supporting text, so no
    // supporting line is composed.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        isError = isError,
        supportingText = helper?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        singleLine = true,
    )
}

@Composable
private fun RelationChip(relation: String, selected: Boolean, onClick: () -> Unit) {
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    // The tint is picked from the gender implied by the relation, then passed through
    // accessibleTone against surfaceContainerLow. The resulting fg colours the border, background,
    // icon and selected label.
    val raw = KinColors.tint(KinRelations.genderOf(relation))
    val fg = accessibleTone(raw, scheme.surfaceContainerLow)
    // The border alpha animates between 0.3 and 0.9 when the selection changes, while its width
    // jumps between 1 dp and 1.6 dp.
    val border by animateColorAsState(
        targetValue = fg.copy(alpha = if (selected) 0.9f else 0.3f),
        label = "relation-border",
    )
    val shape = RoundedCornerShape(12.dp)
    // The background uses the same fg at 0.05 alpha, rising to 0.16 when selected, so unselected
    // chips are barely tinted.
    val bg = fg.copy(alpha = if (selected) 0.16f else 0.05f)
    // Minimum height of 48 dp keeps the tap target usable even though the padding alone is
    // smaller.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        shape = shape,
        color = bg,
        border = BorderStroke(if (selected) 1.6.dp else 1.dp, border),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check icon and its spacer are composed only for the selected chip, so that chip
            // grows by their width.
            if (selected) {
                Icon(
                    XionIcons.checkCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = fg,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                KinRelations.label(relation),
                color = if (selected) fg else scheme.onSurface,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
private fun GenderChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Thin wrapper around FilterChip that adds a check icon only while selected.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = androidx.compose.material3.MaterialTheme.typography.bodyLarge) },
        leadingIcon = if (selected) {
            { Icon(XionIcons.checkCircle, contentDescription = null) }
        } else null,
    )
}

@Composable
private fun BirthField(label: String, empty: Boolean, onPickDate: () -> Unit, onPickYear: () -> Unit) {
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    // Drawn like an outlined field with a border, but read-only: values come only from the two
    // dialog buttons.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, scheme.outline, RoundedCornerShape(4.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(XionIcons.cakeOutlined, contentDescription = null, tint = scheme.onSurfaceVariant)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Дата рождения",
                    color = scheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
                Text(
                    label,
                    color = if (empty) scheme.onSurfaceVariant else scheme.onSurface,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // FlowRow lets the "Дата" and "Год" buttons wrap on narrow widths while staying
        // right-aligned.
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onPickDate, modifier = Modifier.heightIn(min = 48.dp)) { Text("Дата") }
            TextButton(onClick = onPickYear, modifier = Modifier.heightIn(min = 48.dp)) { Text("Год") }
        }
    }
}

/** Выбор колена видимости из выпадающего списка; `null` — значение по умолчанию. */
@Composable
private fun VisibilityField(value: Int?, onChange: (Int?) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // Null, the "default" entry, comes first, followed by each value of FamilyPrefs.KOLEN_OPTIONS
    // with its RuPlural.kolenLabel text.
    val options = listOf<Pair<Int?, String>>(null to "По умолчанию (как у фамилии)") +
        FamilyPrefs.KOLEN_OPTIONS.map { it to RuPlural.kolenLabel(it) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // Shows the label of the matching option. For a stored value outside the list, the text is
        // built with RuPlural.kolenLabel instead.
        OutlinedTextField(
            value = options.firstOrNull { it.first == value }?.second ?: RuPlural.kolenLabel(value ?: 99),
            onValueChange = {},
            readOnly = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            label = { Text("Видно до") },
            leadingIcon = { Icon(XionIcons.personOutline, contentDescription = null) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
        )
        // Each item passes its key to onChange and closes the menu. The current value is marked
        // with a check icon.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            GlassMenuContent093 {
                options.forEach { (k, optionLabel) ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                optionLabel,
                                overflow = TextOverflow.Ellipsis, maxLines = 2,
                            )
                        },
                        onClick = { onChange(k); expanded = false },
                        modifier = Modifier.heightIn(min = 48.dp),
                        leadingIcon = if (k == value) {
                            { Icon(XionIcons.checkCircle, contentDescription = null) }
                        } else null,
                    )
                }
            }
        }
    }
}
