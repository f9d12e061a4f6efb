/*
 * Shows a form that creates a family from a name and an optional description. The name is checked
 * locally, and the request goes through CreateFamilyViewModel. The field values and the submitted
 * flag use rememberSaveable, so they survive configuration changes, while the saving flag comes
 * from the view model. Results arrive as one-off outcomes. On success, the notice is passed to the
 * previous screen through its saved state handle and this screen is popped; on failure, the
 * message appears in a snackbar.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedTextField

/**
 * Создание фамилии: название (по умолчанию — фамилия пользователя) и описание. Созданная фамилия
 * ждёт одобрения администратора; уведомление об этом показывает хаб.
 */
@Composable
fun CreateFamilyScreen(nav: NavHostController, vm: CreateFamilyViewModel = hiltViewModel()) {
    // The starting value is read once from vm.userLastName. After that, a restored saved value
    // takes precedence.
    var name by rememberSaveable { mutableStateOf(vm.userLastName) }
    var description by rememberSaveable { mutableStateOf("") }
    // tried becomes true at the first press of Создать, so no name error appears until the user
    // has tried to submit.
    var tried by rememberSaveable { mutableStateOf(false) }
    val saving by vm.saving.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // validateName returns null for an acceptable name and an error text otherwise. Because it is
    // recomputed on each recomposition once tried is set, the message follows the user's typing.
    val nameError = if (tried) CreateFamilyViewModel.validateName(name) else null

    // The effect is keyed on vm, so collection starts once per view model and stops when the
    // screen leaves composition.
    LaunchedEffect(vm) {
        vm.outcomes.collect { outcome ->
            when (outcome) {
                is CreateFamilyViewModel.Outcome.Created -> {
                    // The notice is stored under FAMILIES_NOTICE_KEY before the pop, so the screen
                    // below can read it when it shows again. If there is no previous entry, the
                    // notice is dropped but the pop still happens.
                    nav.previousBackStackEntry?.savedStateHandle?.set(FAMILIES_NOTICE_KEY, outcome.notice)
                    nav.popBackStack()
                }
                is CreateFamilyViewModel.Outcome.Failed -> snackbar.showSnackbar(outcome.message)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Новая фамилия") }, navigationIcon = { BackButton(onBack = { nav.popBackStack() }) })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // When there is no error, supportingText is null, so no helper line takes up space
            // under the field.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Фамилия") },
                isError = nameError != null,
                supportingText = nameError?.let { { Text(it) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("Описание (необязательно)") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Создать можно только свою фамилию. Другие найдут её после одобрения администратором.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            // The click validates the name itself instead of reading nameError, because nameError
            // is still null in this same click if tried was only just set. While saving, the
            // button is disabled, which prevents a second create.
            Button(
                onClick = {
                    tried = true
                    if (CreateFamilyViewModel.validateName(name) == null) vm.create(name, description)
                },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(if (saving) "Создание…" else "Создать") }
        }
    }
}
