/*
 * Builds the statuses tab: it reads every flow the view model exposes and chooses one of four
 * layouts, which are the public feed as a grid, the public feed as a paged list, the author grid,
 * and the full-screen viewer. Activity-result launchers for the gallery, the camera and
 * permissions send their outcomes back into the view model. Local state for the menu, the anchors,
 * the add sheet and the delete target drives bottom sheets and dialogs drawn over the scaffold.
 * Playback in the pagers runs only while the lifecycle is resumed and no overlay is open.
 * Reporting goes through a separate report view model.
 */
package ru.garsario.garsario.feature.statuses.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.RecordVideoRoute
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportStep
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FadingMenuHeader100
import ru.garsario.garsario.ui.motion.FloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.LocalMenuContentPadding100
import ru.garsario.garsario.ui.motion.TextButton

@Composable
fun StatusesTab(nav: NavHostController) {
    // The view model comes from the current ViewModelStoreOwner through Hilt, so recomposition
    // returns the same instance.
    val vm: StatusesViewModel = hiltViewModel()
    StatusesContent093(nav, vm)
}

/**
 * The fixed key "report:statuses" keeps this report view model apart from other ReportViewModel
 * instances in the same store owner.
 */
@Composable
fun StatusesContent093(
    nav: NavHostController,
    vm: StatusesViewModel,
    reportVm: ReportViewModel = hiltViewModel(key = "report:statuses"),
) {
    // Exposes the view model's storyMedia to every composable below through LocalStoryMedia114, so
    // nested items reach it without a parameter.
    CompositionLocalProvider(LocalStoryMedia114 provides vm.storyMedia) {
        StatusesProtectedContent114(nav, vm, reportVm)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StatusesProtectedContent114(
    nav: NavHostController,
    vm: StatusesViewModel,
    reportVm: ReportViewModel,
) {
    // collectAsStateWithLifecycle pauses these collections while the lifecycle is below STARTED
    // and resumes them when it returns.
    val feed by vm.feed.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val muted by vm.muted.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val access by vm.currentUser.collectAsStateWithLifecycle()
    val rawSeen by vm.seenState.collectAsStateWithLifecycle()
    val names by vm.contactNames.names.collectAsStateWithLifecycle()
    val viewerItems by vm.viewerItems.collectAsStateWithLifecycle()
    val viewerLoading by vm.viewerLoading.collectAsStateWithLifecycle()

    // Seen marks only count when they belong to the signed-in user.
    val seen = if (rawSeen.first == access.user?.id) rawSeen.second else emptySet()
    val context = LocalContext.current
    val activity = LocalActivity.current
    val snackbars = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showAdd by rememberSaveable { mutableStateOf(false) }
    // Unlike showAdd, the menu, anchor and delete state uses plain remember, so a configuration
    // change closes those overlays.
    var menuItem by remember { mutableStateOf<StatusItem?>(null) }
    var menuAnchor by remember { mutableStateOf<IntRect?>(null) }
    var addAnchor by remember { mutableStateOf<IntRect?>(null) }
    var deleteItem by remember { mutableStateOf<StatusItem?>(null) }
    val reportStep by reportVm.step.collectAsStateWithLifecycle()

    // Keyed on vm, so collection restarts only if the view model instance changes, and each event
    // is shown through the snackbar host.
    LaunchedEffect(vm) {
        vm.events.collect(ToastEventCollector(scope, snackbars))
    }
    // PickVisualMedia returns a null Uri when the picker is cancelled, and that null is passed
    // straight to the view model.
    val videoGallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        vm.onGalleryVideo(it)
    }
    val photoGallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        vm.onGalleryPhoto(it)
    }
    // The launcher's success flag is not passed on: onCameraPhoto takes no arguments, so the view
    // model decides what the capture produced.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        vm.onCameraPhoto()
    }
    // Both values are saveable because the permission dialog may outlive the activity instance,
    // and the result must still find the caption it was asked for.
    var pendingCaptionText by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingCaptionRequest by rememberSaveable { mutableStateOf<String?>(null) }
    // Both pending values are cleared before dispatch, so a stray result with nothing pending
    // (text null) does nothing and a pending caption is never sent twice.
    val contactsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val text = pendingCaptionText
        val request = pendingCaptionRequest
        pendingCaptionText = null
        pendingCaptionRequest = null
        if (text != null) vm.captionPermissionResult123(request, text, granted)
    }

    // beginRecording runs before navigation, so the view model's state is set before the record
    // screen opens.
    fun openRecorder() {
        vm.beginRecording()
        nav.navigate(RecordVideoRoute(30))
    }

    // If all permissions are granted the recorder opens. If any were denied but none of the denied
    // ones reports a rationale, the recorder still opens. Example: CAMERA granted and RECORD_AUDIO
    // denied with a rationale leads to the message, while the same denial without a rationale
    // opens the recorder.
    val videoPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) {
            openRecorder()
        } else if (activity != null && res.filterValues { !it }.keys.none {
                ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
            }) {
            openRecorder()
        } else {
            vm.say("Нужен доступ к камере и микрофону, чтобы снять ролик")
        }
    }

    // takePhoto.launch throws ActivityNotFoundException when no app handles the capture intent,
    // and the view model is told so that it can end the attempt.
    fun launchCamera() {
        try {
            takePhoto.launch(vm.cameraPhotoTarget())
        } catch (e: ActivityNotFoundException) {
            vm.onCameraPhotoFailed()
        }
    }

    // A grant opens the camera. A denial with no rationale shows a snackbar whose "Настройки"
    // action opens the app settings. A denial with a rationale, or with no activity, only posts
    // the message through the view model.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera()
        else if (activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            scope.launch {
                val result = snackbars.showSnackbar("Нужен доступ к камере, чтобы сделать фото", actionLabel = "Настройки")
                if (result == SnackbarResult.ActionPerformed) openAppSettings(context)
            }
        } else vm.say("Нужен доступ к камере, чтобы сделать фото")
    }

    // The video camera always goes through the multi-permission request. The photo camera checks
    // CAMERA first and asks only if it is missing.
    fun onChoice(choice: AddChoice) {
        when (choice) {
            AddChoice.VideoCamera ->
                videoPermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            AddChoice.VideoGallery ->
                videoGallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            AddChoice.PhotoCamera ->
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera()
                } else {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
            AddChoice.PhotoGallery ->
                photoGallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    // Plain collectAsState is used here because the value must keep changing while paused;
    // playback reads it to stop when the screen leaves RESUMED.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Any sheet or dialog on top pauses playback.
    val folderOpen = showAdd || menuItem != null || deleteItem != null || ui.captionForPhoto != null ||
        ui.share != null || ui.comments != null || reportStep != ReportStep.Idle
    // Example: resumed with the comments sheet open makes folderOpen true, so playing is false.
    val playing = resumed && !folderOpen
    val grid = ui.grid
    // grid false means the full-screen viewer. The public feed shows only in grid mode, as a list
    // when publicGrid is off. Example: grid, publicFeed and not publicGrid gives publicList, so
    // the chrome is dark.
    val publicMode = grid && ui.publicFeed
    val publicList = publicMode && !ui.publicGrid
    val dark = !grid || publicList
    // Built once per view model, so the pagers get a stable object; the last two lambdas write the
    // menu target and its anchor into local state.
    val actions = remember(vm) {
        StatusActions(vm::markViewed, vm::toggleLike, vm::openComments, vm::toggleMute, { menuItem = it }, { menuAnchor = it })
    }
    // Back closes the viewer only when no overlay is up; with an overlay open, back is left to
    // that overlay.
    BackHandler(enabled = !grid && !folderOpen) { vm.closeViewer() }
    // The dark chrome effect is only in composition in the viewer and public-list modes.
    if (dark) DarkChromeEffect()
    Scaffold(
        topBar = {
            if (grid) {
                FadingMenuHeader100 {
                    TopAppBar(
                        title = {},
                        actions = {
                            TextButton(onClick = { if (ui.publicFeed) vm.togglePublicFeed() }) { Text("Stories") }
                            TextButton(onClick = { if (!ui.publicFeed) vm.togglePublicFeed() }) { Text("Лента") }
                            if (ui.publicFeed) {
                                IconButton(onClick = vm::togglePublicGrid) {
                                    Icon(
                                        if (ui.publicGrid) XionIcons.viewDayOutlined else XionIcons.gridView,
                                        if (ui.publicGrid) "Лентой" else "Плиткой",
                                    )
                                }
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = Color.Transparent,
                            scrolledContainerColor = Color.Transparent,
                            titleContentColor = if (dark) Color.White else MaterialTheme.colorScheme.onSurface,
                            actionIconContentColor = if (dark) Color.White else MaterialTheme.colorScheme.onSurface,
                        ),
                    )
                }
            }
        },
        snackbarHost = {
            SnackbarHost(snackbars, modifier = Modifier.padding(bottom = if (grid) 128.dp else 0.dp))
        },
        floatingActionButton = {
            if (publicMode) AddStatusFab(ui.busy != StatusesBusy.Idle) { showAdd = true }
        },
        containerColor = if (dark) Color.Black else Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        CompositionLocalProvider(LocalMenuContentPadding100 provides if (grid) PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = 128.dp + padding.calculateBottomPadding(),
        ) else PaddingValues(0.dp)) {
            Box(Modifier.fillMaxSize()) {
                // Branch order matters. With public mode on and no items, loading wins over an
                // error, which wins over the empty state. Example: empty items with loading true
                // and an error set shows the spinner.
                when {
                    publicMode && feed.items.isEmpty() && feed.loading -> StatusesLoading()
                    publicMode && feed.items.isEmpty() && feed.error != null ->
                        StatusesError(feed.error!!, publicList, vm::refresh)
                    publicMode && feed.items.isEmpty() -> StatusesEmpty(publicList)
                    // The trailing 128 dp is bottom space that keeps the last grid row clear of
                    // the shell's bar.
                    publicMode && ui.publicGrid ->
                        StatusGrid(feed.items, feed.refreshing, vm::refresh, vm::openFeedAt, vm::onGridNearEnd, 128.dp)
                    publicList -> StatusFeedPager(
                        feed.items, ui.page, null, {}, playing, muted, settings.statusPhotoSeconds, settings.statusTtlHours, feed.refreshing,
                        vm::refresh,
                        { page ->
                            vm.onPageSettled(page)
                            // Asks for more items when the settled page is within four of the end.
                            // Example: with 20 items, settling on page 16 or later calls
                            // onGridNearEnd.
                            if (page >= feed.items.size - 4) vm.onGridNearEnd()
                        },
                        actions,
                    )
                    // The author grid sits inside a pull-to-refresh box tied to the feed's
                    // refreshing flag.
                    grid -> StatusesRefreshBox(feed.refreshing, vm::refresh, true) {
                        StatusAuthorList(
                            feed.items,
                            seen,
                            names,
                            settings.statusTtlHours,
                            access.user?.avatarUrl,
                            access.user?.firstName ?: "",
                            access.user?.lastName ?: "",
                            feed.loading,
                            feed.error,
                            vm::refresh,
                            { showAdd = true },
                            { onChoice(AddChoice.PhotoCamera) },
                            { onChoice(AddChoice.PhotoGallery) },
                            vm::openAuthor,
                            { menuItem = it },
                            vm::onGridNearEnd,
                            { menuAnchor = it },
                            { addAnchor = it },
                            access.user?.id,
                        )
                    }
                    // An empty viewer closes itself. LaunchedEffect runs the close once when this
                    // branch is entered instead of on every recomposition.
                    viewerItems.isEmpty() -> LaunchedEffect(Unit) { vm.closeViewer() }
                    else -> StatusFeedPager(
                        viewerItems, ui.page, ui.focusId, vm::onFocused, playing && !viewerLoading, muted, settings.statusPhotoSeconds,
                        settings.statusTtlHours, feed.refreshing, vm::refresh, vm::onPageSettled, actions,
                        vm::closeViewer,
                        onNextAuthor = vm::openNextAuthor,
                    )
                }
                // The back bar and the loading spinner sit over the viewer in the same Box, drawn
                // after the pager so they stay on top.
                if (!grid) {
                    TopAppBar(
                        title = {},
                        modifier = Modifier.align(Alignment.TopCenter),
                        navigationIcon = {
                            IconButton(onClick = vm::closeViewer) { Icon(XionIcons.arrowBack, "Назад") }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = Color.Transparent,
                            navigationIconContentColor = Color.White,
                            titleContentColor = Color.White,
                        ),
                    )
                    if (viewerLoading) CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            }
        }
    }
    // The sheet gets onChoice itself, so every add option uses the same permission and launcher
    // path as the grid shortcuts.
    if (showAdd) AddStatusSheet(settings.statusPhotoSeconds, 30, { showAdd = false }, ::onChoice, addAnchor)
    // The caption dialog stays while the view model holds a photo awaiting a caption; its draft,
    // audience and error come from ui state.
    ui.captionForPhoto?.let { forPhoto ->
        CaptionDialog(
            forPhoto,
            { text, audience ->
                // Contact-only audience needs the contacts permission first; the caption waits for the result.
                if (text != null && audience == "contacts" &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The current captionRequest123 is stored with the text, so the permission
                    // result can be matched to the request it was asked for.
                    pendingCaptionText = text
                    pendingCaptionRequest = ui.captionRequest123
                    contactsPermission.launch(Manifest.permission.READ_CONTACTS)
                } else {
                    // A null text, any other audience, or an existing grant goes straight to
                    // onCaption.
                    vm.onCaption(text, audience)
                }
            },
            initialCaption123 = ui.captionDraft123,
            initialAudience123 = ui.captionAudience123,
            error123 = ui.captionError123,
        )
    }
    // Choosing delete only sets deleteItem; the confirmation dialog below performs the delete.
    menuItem?.let { item ->
        StatusMenuSheet(
            item,
            vm.canDelete(item),
            { menuItem = null },
            { vm.requestShare(item) },
            { deleteItem = item },
            {
                // An empty author id and a blank author name are passed as null rather than as
                // empty strings.
                val author = item.author
                reportVm.start(
                    ReportTarget(
                        ReportTargetType.Status,
                        item.id,
                        author.id.takeIf { it.isNotEmpty() },
                        author.fullName.takeIf { it.isNotBlank() },
                    )
                )
            },
            menuAnchor,
        )
    }
    // The report host is always composed; it shows its steps from reportVm's state and turns a
    // finished report's message into a snackbar.
    ReportFlowHost(reportVm) { result -> scope.launch { snackbars.showSnackbar(result) } }
    // Dismissal clears deleteItem; confirmation calls vm.delete with the item captured when the
    // menu chose delete.
    deleteItem?.let { item ->
        DeleteStatusDialog(item, { deleteItem = null }, { vm.delete(item) })
    }
    // The share sheet appears while ui.share is set, and choosing a chat shares the item stored
    // alongside that chat list.
    ui.share?.let { share ->
        ShareSheet(share.chats, vm::dismissShare) { chat -> vm.share(share.item, chat) }
    }
    // The comments sheet reads its own event flow from the view model, and opening it also pauses
    // playback through folderOpen.
    ui.comments?.let { comments ->
        CommentsSheet(comments, vm.commentEvents, vm::canDeleteComment, vm::closeComments, vm::sendComment, vm::removeComment)
    }
}

/**
 * A standalone top bar with one grid/list toggle button. In grid mode it keeps the default content
 * colors; otherwise it uses the OnDark colors for the title and icons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StatusesTopBar(grid: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val colors = if (grid) {
        TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            scrolledContainerColor = Color.Transparent,
        )
    } else {
        TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            scrolledContainerColor = Color.Transparent,
            titleContentColor = OnDark.text,
            actionIconContentColor = OnDark.icon,
        )
    }
    TopAppBar(
        title = {},
        modifier = modifier,
        actions = {
            IconButton(onClick = onToggle) {
                Icon(
                    if (grid) XionIcons.viewDayOutlined else XionIcons.gridView,
                    if (grid) "Лентой" else "Плиткой",
                )
            }
        },
        colors = colors,
    )
}

/**
 * Opens this app's system details page by package URI. FLAG_ACTIVITY_NEW_TASK lets the call work
 * from a context that is not an activity.
 */
fun openAppSettings(context: Context) {
    try {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: ActivityNotFoundException) {
        // No settings screen available; nothing to do.
    }
}

/**
 * Taps are dropped while busy, so a second status cannot be started until the first finishes, and
 * the accessibility description changes with the state.
 */
@Composable
private fun AddStatusFab(busy: Boolean, onClick: () -> Unit) {
    FloatingActionButton(
        onClick = { if (!busy) onClick() },
        // Above the shell's navigation bar, as the snackbar host above.
        modifier = Modifier.padding(bottom = 128.dp).semantics {
            contentDescription = if (busy) "Статус выкладывается, подождите" else "Добавить статус"
        },
    ) {
        // The spinner takes LocalContentColor, so it matches the button's icon color.
        if (busy) {
            CircularProgressIndicator(
                Modifier.size(22.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.5.dp,
            )
        } else {
            Icon(XionIcons.videocam, null)
        }
    }
}
