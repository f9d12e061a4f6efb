/*
 * Shows a family's tree either as the formal tree loaded by FormalTreeViewModel or, when
 * livingTreeView is non-null, as a living view picked with a two-button switch. The view model's
 * state flows into a Scaffold, and the formal branch renders FormalTreeContent according to the
 * tree's load state. Tapping a person or the add button sets sheetTarget, which opens PersonSheet
 * over the screen. Submitting calls vm.submit with a callback that either closes the sheet and
 * shows a snackbar or sends the failure text into the sheet or a snackbar, depending on whether
 * the sheet is still open.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.families.ui.CenterMessage
import ru.garsario.garsario.feature.families.ui.ErrorWithRetry
import ru.garsario.garsario.feature.families.ui.LoadState
import ru.garsario.garsario.feature.families.ui.LoadingBox
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.ui.LivingTreeView
import ru.garsario.garsario.ui.heritage.HeritageBackground
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.ExtendedFloatingActionButton
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton as LabeledIconButton

/** Представление живого дерева; null — живой модуль не подключён. */
val livingTreeView: (@Composable (familyId: String, familyName: String) -> Unit)? =
  { familyId, _ -> LivingTreeView(familyId = familyId, modifier = Modifier.fillMaxSize()) }

/**
 * Древо семьи. Верхний переключатель представления показывается только при
 * подключённом живом модуле ([livingTreeView] != null). В формальном режиме записи правятся
 * через заявки модератору; при живом дереве кнопки добавления и обновления прячутся.
 * Фон — изображение наследия семьи.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormalTreeScreen(
  nav: NavHostController,
  vm: FormalTreeViewModel = hiltViewModel(),
) {
  // Collection follows the lifecycle, so state updates are not collected while the screen is
  // stopped.
  val state by vm.state.collectAsStateWithLifecycle()
  val snackbarHostState = remember { SnackbarHostState() }
  val scope = rememberCoroutineScope()
  // Saved across configuration changes; it starts as true whenever the living view exists, so that
  // view is shown first.
  var showLiving by rememberSaveable { mutableStateOf(livingTreeView != null) }
  // Example: with livingTreeView null this is true whatever showLiving holds; with it set and
  // showLiving true it is false, which hides the refresh and add actions.
  val formalVisible = livingTreeView == null || !showLiving
  // Цель листа: null — скрыт; [SheetTarget.Add] — создание; [SheetTarget.Edit] — правка выбранного.
  var sheetTarget by remember { mutableStateOf<SheetTarget?>(null) }
  // Ошибка отправки заявки показывается внутри открытого листа.
  var submitError by remember { mutableStateOf<String?>(null) }
  // The sheet is composed after the Scaffold, outside it, so it is not limited by the scaffold
  // padding.
  Scaffold(
    topBar = {
      TopAppBar(
        title = {
          Text("Древо · ${vm.familyName}", overflow = TextOverflow.Ellipsis, maxLines = 1)
        },
        navigationIcon = { BackButton(onBack = { nav.popBackStack() }) },
        actions = {
          if (formalVisible) LabeledIconButton(XionIcons.refresh, "Обновить", onClick = { vm.load() })
        },
      )
    },
    floatingActionButton = {
      if (formalVisible) {
        // Clearing submitError before opening keeps a failure from an earlier submission out of
        // the new sheet.
        ExtendedFloatingActionButton(
          icon = { Icon(XionIcons.plus, contentDescription = null) },
          text = { Text("Добавить") },
          onClick = {
            submitError = null
            sheetTarget = SheetTarget.Add
          },
        )
      }
    },
    snackbarHost = { SnackbarHost(snackbarHostState) },
  ) { padding ->
    HeritageBackground(
      imageUrl = state.heritageUrl,
      modifier = Modifier
        .fillMaxSize()
        .padding(padding),
      opacity = 0.1f,
      strongScrim = false,
    ) {
      Column(modifier = Modifier.fillMaxSize()) {
        // The switch exists only when a living view is available; without it the formal tree is
        // always shown.
        if (livingTreeView != null) {
          ViewSwitch(
            showLiving = showLiving,
            onChange = {
              showLiving = it
            },
          )
        }
        // weight(1f) lets the content take all height left below the switch, or the whole column
        // when there is no switch.
        Box(
          modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
        ) {
          if (livingTreeView != null && showLiving) {
            // The living view gets the family id and name from the view model and fills the box
            // itself.
            livingTreeView.invoke(vm.familyId, vm.familyName)
          } else {
            // Both a tap on a person and the add button reset submitError before setting a new
            // sheet target.
            FormalTreeContent(
              state = state,
              onRetry = { vm.load() },
              onTapPerson = { person ->
                submitError = null
                sheetTarget = SheetTarget.Edit(person)
              },
            )
          }
        }
      }
    }
  }
  // Лист подаёт заявки модератору; успех закрывает лист и показывает снек, ошибка — внутрь самого листа.
  sheetTarget?.let { target ->
    val person = (target as? SheetTarget.Edit)?.person
    // person is null for Add, so the sheet opens empty and toPayload gets a null personId; for
    // Edit it gets the tapped person's id.
    PersonSheet(
      person = person,
      submitting = state.submitting,
      error = submitError,
      onSubmit = { kind, form ->
        submitError = null
        vm.submit(kind, form.toPayload(personId = person?.id)) { failure ->
          if (failure == null) {
            // On success the sheet closes first, so a later failure from this callback would fall
            // into the snackbar branch.
            sheetTarget = null
            // showSnackbar suspends until the snackbar is dismissed, so it runs in the remembered
            // scope instead of inside the callback.
            scope.launch {
              snackbarHostState.showSnackbar(
                "Заявка отправлена модератору на рассмотрение",
              )
            }
          } else if (sheetTarget != null) {
            // Лист ещё открыт — ошибка показывается внутри него.
            submitError = failure
          } else {
            // Лист уже закрыт — ошибку показываем снеком.
            scope.launch { snackbarHostState.showSnackbar(failure) }
          }
        }
      },
      onDismiss = { sheetTarget = null },
    )
  }
}

/** Переключатель представления: живое дерево или формальное древо. */
@Composable
private fun ViewSwitch(
  showLiving: Boolean,
  onChange: (Boolean) -> Unit,
) {
  SingleChoiceSegmentedButtonRow(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
  ) {
    // itemShape(0, 2) gives the first of two buttons its leading shape; the second uses index 1
    // for the trailing shape.
    SegmentedButton(
      selected = showLiving,
      onClick = { onChange(true) },
      shape = SegmentedButtonDefaults.itemShape(0, 2),
      icon = { Icon(XionIcons.treeLiving, contentDescription = null) },
      label = { Text("Живое дерево") },
    )
    SegmentedButton(
      selected = !showLiving,
      onClick = { onChange(false) },
      shape = SegmentedButtonDefaults.itemShape(1, 2),
      icon = { Icon(XionIcons.treeShared, contentDescription = null) },
      label = { Text("Древо") },
    )
  }
}

@Composable
private fun FormalTreeContent(
  state: FormalTreeViewModel.UiState,
  onRetry: () -> Unit,
  onTapPerson: (TreePerson) -> Unit,
) {
  // Maps the load state to a spinner, an error with retry, an empty message or the canvas; the
  // failure text has its "Ошибка: " prefix removed because the heading already says that loading
  // failed.
  when (val tree = state.tree) {
    LoadState.Loading -> LoadingBox()
    is LoadState.Failed -> ErrorWithRetry(
      "Не удалось загрузить древо:\n${tree.message.removePrefix("Ошибка: ")}",
      onRetry,
    )
    is LoadState.Ready -> {
      // A loaded tree with zero persons shows a message instead of an empty canvas.
      if (tree.value.persons.isEmpty()) {
        CenterMessage("В древе пока нет записей")
      } else {
        TreeCanvas(tree = tree.value, onTapPerson = onTapPerson)
      }
    }
  }
}
