/*
 * Renders a profile-editing form whose values live as mutable properties on EditProfileViewModel:
 * each field reads one property and writes back through a lambda, and the button hands off to
 * vm.save. Two view-model flows drive side effects. Each item from messages becomes a snackbar.
 * Each item from saved sets PROFILE_SAVED_FLAG on the previous back-stack entry and then calls
 * onBack. The avatar picker sends captured or picked images to captureUri and uploadAvatar and
 * reports problems through the same snackbar. Gender and marital status come from key-to-label
 * maps, the birth date comes from a dialog switched by saveable local state, and name and bio
 * input is cut to fixed lengths.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import java.time.LocalDate
import ru.garsario.garsario.feature.auth.ui.rememberAuthColors
import ru.garsario.garsario.feature.auth.ui.BirthDateDialog
import ru.garsario.garsario.feature.profile.data.GENDER_OPTIONS
import ru.garsario.garsario.feature.profile.data.MARITAL_OPTIONS
import ru.garsario.garsario.feature.profile.data.editProfileBirthLabel
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.GlassMenuContent093
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.SolidScreenGlassRoot093

/**
 * Редактирование профиля: ФИО, пол, дата рождения, семейный статус и «О себе».
 * Пол и семейный статус — выпадающие списки, дата рождения выбирается в модальном окне.
 * Ошибки обязательных полей показываются, только когда включён showErrors.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(
    nav: NavHostController,
    onBack: () -> Unit,
    vm: EditProfileViewModel = hiltViewModel(),
) {
    // Both flows are collected with lifecycle awareness, so the screen stops collecting while it
    // is not at least started.
    val user by vm.user.collectAsStateWithLifecycle()
    val avatarBusy by vm.avatarBusy.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the birth-date dialog open across configuration changes and process
    // recreation.
    var showBirthPicker by rememberSaveable { mutableStateOf(false) }

    // Keyed on vm, so these collectors restart only if the view model instance changes.
    // showSnackbar suspends until the snackbar leaves, so messages appear one at a time in order.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    LaunchedEffect(vm) {
        vm.saved.collect {
            // The flag is written before onBack so it is already in the earlier screen's
            // SavedStateHandle when that screen returns. With no previous entry, the ?. chain
            // skips the write and onBack still runs.
            nav.previousBackStackEntry?.savedStateHandle?.set(PROFILE_SAVED_FLAG, true)
            onBack()
        }
    }

    // The error callback is not suspending, so it launches showSnackbar in the composition's
    // coroutine scope.
    val picker = rememberAvatarPicker(captureUri = vm::captureUri, onPicked = vm::uploadAvatar) { msg ->
        scope.launch { snackbar.showSnackbar(msg) }
    }

    // The Column applies the Scaffold padding and marks it as consumed before imePadding. Keyboard
    // padding then adds only what the Scaffold insets do not already cover. Scrolling comes after
    // imePadding so lower fields can still be scrolled above the keyboard.
    SolidScreenGlassRoot093 { Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Редактирование профиля") },
                navigationIcon = { BackButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The avatar is centred, and picker.anchorModifier is attached to it so the picker has
            // an anchor for its UI.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                ProfileAvatar(
                    user = user,
                    busy = avatarBusy,
                    size = 104.dp,
                    onClick = picker::open,
                    modifier = picker.anchorModifier,
                )
            }
            Spacer(Modifier.height(24.dp))

            // The error appears only after showErrors is set and form() reports the field missing.
            // form() is evaluated again on each recomposition, so the error clears as soon as text
            // is entered.
            NameField(vm.lastName, { vm.lastName = it }, "Фамилия",
                error = if (vm.showErrors && vm.form().lastNameMissing) "Укажите фамилию" else null)
            Spacer(Modifier.height(14.dp))
            NameField(vm.firstName, { vm.firstName = it }, "Имя",
                error = if (vm.showErrors && vm.form().firstNameMissing) "Укажите имя" else null)
            Spacer(Modifier.height(14.dp))
            // The second name has no error argument, so its helper text is always shown.
            NameField(vm.secondName, { vm.secondName = it }, "Второе имя",
                helper = "домашнее / родовое имя (необязательно)")
            Spacer(Modifier.height(14.dp))
            NameField(vm.middleName, { vm.middleName = it }, "Отчество")
            Spacer(Modifier.height(14.dp))

            OptionField(
                label = "Пол",
                value = vm.gender,
                options = GENDER_OPTIONS,
                onSelect = { vm.gender = it },
            )
            Spacer(Modifier.height(14.dp))

            // День рождения — единое поле-кнопка, открывающее модальное окно выбора даты.
            val birthLabel = editProfileBirthLabel(vm.birth, vm.birthYearOnly)
            BirthField(label = birthLabel, onClick = { showBirthPicker = true })
            Spacer(Modifier.height(14.dp))

            OptionField(
                label = "Семейный статус",
                value = vm.maritalStatus,
                options = MARITAL_OPTIONS,
                onSelect = { vm.maritalStatus = it },
            )
            Spacer(Modifier.height(14.dp))
            // Input is cut to BIO_MAX characters: pasting 1,200 characters keeps the first 1,000.
            // The field grows from 4 to 8 visible lines and then scrolls inside itself.
            OutlinedTextField(
                value = vm.bio,
                onValueChange = { vm.bio = it.take(BIO_MAX) },
                label = { Text("О себе") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 8,
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))

            // Disabling the button while saving stops repeated taps from starting extra saves.
            // During that time a spinner replaces the label.
            Button(
                onClick = vm::save,
                enabled = !vm.saving,
                shape = RoundedCornerShape(16.dp),
                contentPadding = PaddingValues(vertical = 16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
            ) {
                if (vm.saving) {
                    // The spinner has no text, so its contentDescription is what screen readers
                    // announce while saving.
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp).semantics { contentDescription = "Сохраняем" },
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Сохранить", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    } }

    // Both dialog callbacks close it by clearing the flag. Only a confirmed pick passes the date
    // on to vm.pickBirth.
    if (showBirthPicker) {
        // With no stored date, the dialog opens on 1 January 1990. today bounds the picker, so a future
        // birth date cannot be confirmed.
        BirthDateDialog(
            initial = vm.birth ?: LocalDate.of(1990, 1, 1),
            today = LocalDate.now(),
            colors = rememberAuthColors(),
            onPicked = { date ->
                showBirthPicker = false
                vm.pickBirth(date)
            },
            onDismiss = { showBirthPicker = false },
        )
    }
}

/**
 * Both limits are applied per keystroke with take, so they count UTF-16 chars, not visible
 * characters.
 */
private const val BIO_MAX = 1000
private const val NAME_MAX = 80

/**
 * Single-line text field that cuts input to NAME_MAX and capitalises words. An error takes
 * precedence over the helper and also puts the field into its error state. When both are null,
 * supportingText is null and the field reserves no space below itself.
 */
@Composable
private fun NameField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    error: String? = null,
    helper: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(NAME_MAX)) },
        label = { Text(label) },
        isError = error != null,
        supportingText = (error ?: helper)?.let { text -> { Text(text) } },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Read-only dropdown over a map from stored key to display label. The field shows options[value],
 * so an empty or unknown key shows empty text. Picking an item passes its key, not its label, to
 * onSelect and closes the menu. Items appear in the map's iteration order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OptionField(
    label: String,
    value: String,
    options: Map<String, String>,
    onSelect: (String) -> Unit,
) {
    // Plain remember, so the menu is closed again after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // onValueChange does nothing because readOnly blocks typing. The PrimaryNotEditable anchor
        // makes a tap anywhere on the field toggle the menu.
        OutlinedTextField(
            value = options[value].orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            GlassMenuContent093 {
                // Each entry becomes one menu item, and its key is what gets stored in the view
                // model.
                options.forEach { (key, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = {
                            expanded = false
                            onSelect(key)
                        },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                    )
                }
            }
        }
    }
}

/**
 * Поле «Дата рождения»: read-only [OutlinedTextField] показывает выбранное значение,
 * а прозрачный кликабельный слой поверх всего поля открывает модальное окно выбора даты.
 * Семантика самого поля очищена, описание для доступности несёт этот слой.
 */
@Composable
private fun BirthField(label: String, onClick: () -> Unit) {
    Box {
        // clearAndSetSemantics hides the text field from accessibility services so only the
        // overlay below is announced.
        OutlinedTextField(
            value = label,
            onValueChange = {},
            label = { Text("Дата рождения") },
            readOnly = true,
            singleLine = true,
            trailingIcon = {
                Icon(
                    imageVector = Icons.Rounded.CalendarToday,
                    contentDescription = null,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .clearAndSetSemantics { },
        )
        // The overlay is declared after the field, so it is drawn on top and receives taps first.
        // matchParentSize sizes it to the field without changing how the Box is measured.
        Box(
            modifier = Modifier
                .matchParentSize()
                .semantics {
                    // The current label is part of the description, so screen readers announce the
                    // value as well as the field name.
                    contentDescription = "Дата рождения: $label"
                }
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Выбрать дату",
                    onClick = onClick,
                ),
        )
    }
}
