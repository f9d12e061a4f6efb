package ru.garsario.garsario.feature.calls.screen

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import java.time.Instant
import kotlinx.coroutines.delay
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.LinkDiagramCard
import ru.garsario.garsario.feature.calls.screen.link.LinkGrade

/** Height of the shade behind the header over live video. */
val HEADER_SHADE_H: Dp = 160.dp

/** Room kept below the stage for the controls. */
private val CONTROLS_INSET = 200.dp

/**
 * The call screen for [CallRoute]: asks for the microphone (and camera), starts or attaches to the
 * call, and shows the stage, header, banners, cards, controls and sheets of [CallScreenViewModel].
 */
@Composable
fun CallScreen(entry: NavBackStackEntry, nav: NavHostController) {
    val route = entry.toRoute<CallRoute>()
    val vm = hiltViewModel<CallScreenViewModel, CallScreenViewModel.Factory>(entry, creationCallback = { it.create(route) })
    val call by vm.call.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val mic by vm.mic.collectAsStateWithLifecycle()
    val context = LocalContext.current

    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        vm.start(result.values.all { it })
    }
    LaunchedEffect(vm) {
        if (!vm.needsStart) return@LaunchedEffect
        val missing = vm.requiredPermissions().filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) vm.start(true) else permissions.launch(missing.toTypedArray())
    }
    LaunchedEffect(vm) { vm.events.collect(CallScreenCollector(nav, entry)) }
    LaunchedEffect(entry) {
        entry.savedStateHandle.getStateFlow<Boolean?>("call_invite_result", null).collect(InviteResultCollector(entry, vm))
    }
    val shareConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val consent = result.data
        val room = vm.call.value.roomId
        if (result.resultCode == Activity.RESULT_OK && consent != null && room != null) vm.startScreenSharing(consent, room)
    }
    val now by produceState(Instant.now()) {
        while (true) {
            delay(1_000)
            value = Instant.now()
        }
    }

    val tiles = callTiles(call, ui.myAvatarUrl, ui.myUserId)
    val direct = isDirectView(call, route.direct)
    val report = CallLinkReport.of(call)
    val egl = vm.eglContext
    val held = call.onHold || call.heldByPeer
    val status = if (direct) CallTexts.statusLine(call, now) else CallTexts.groupStatusLine(call, now)

    Box(Modifier.fillMaxSize().background(CallColors.background)) {
        if (direct) {
            val local = tiles.first()
            val remote = tiles.getOrNull(1)
            if (remote != null && hasAnyVideo(tiles)) {
                var swapped by rememberSaveable { mutableStateOf(false) }
                val roles = directVideoRoles(local, remote, swapped)
                DirectVideoMain(roles.main, egl, dim = held, modifier = Modifier.fillMaxSize())
                roles.pip?.let {
                    DirectPip(it, egl, CONTROLS_INSET, onSwap = { swapped = !swapped }, onSwitchCamera = vm::switchCamera)
                }
            } else {
                DirectAudioStage(
                    name = remote?.name ?: ui.directName ?: route.title,
                    avatarUrl = remote?.avatarUrl ?: ui.directAvatarUrl,
                    calling = call.talkStartedAt == null,
                    dim = held,
                    peerMuted = remote?.muted == true,
                    bottomInset = CONTROLS_INSET,
                    userId = remote?.userId ?: ui.directUserId,
                )
            }
        } else {
            CallStage(
                tiles, ui.focusedId, egl,
                onFocus = vm::focus,
                onUnfocus = vm::unfocus,
                onTap = { vm.openParticipant(it.id) },
                onSwitchCamera = vm::switchCamera,
                onReinvite = vm::reinvite,
                modifier = Modifier.fillMaxSize(),
                bottomInset = CONTROLS_INSET,
                dim = held,
            )
        }
        AnimatedVisibility(hasAnyVideo(tiles)) {
            Box(
                Modifier.fillMaxWidth().height(HEADER_SHADE_H)
                    .background(Brush.verticalGradient(listOf(CallColors.headerShade, Color.Transparent))),
            )
        }
        Column(Modifier.fillMaxWidth().align(Alignment.TopCenter).statusBarsPadding()) {
            CallHeader(
                title = call.roomTitle ?: route.title,
                status = status,
                report = report,
                diagramOpen = ui.diagramOpen,
                group = !direct,
                onMinimize = vm::minimize,
                onStripTap = vm::toggleDiagram,
                onInvite = vm::invite,
                onMessage = null,
                shadowText = hasAnyVideo(tiles),
            )
            NetBannerView(netBanner(call, mic, ui.showRestored))
            if (held) HoldBanner(mine = call.onHold, group = !direct)
            call.waitingCall?.let {
                WaitingCallCard(
                    it, vm::acceptWaiting, vm::declineWaiting,
                    onAdd = vm::addWaiting,
                    busy = call.waitingActionBusy,
                    adding = call.addingWaitingCaller,
                    error = call.waitingActionError,
                )
            }
            ui.peerNotice?.let { PeerNoticeCard(it, vm::dismissPeerNotice) }
            if (ui.diagramOpen) LinkDiagramCard(report, maxHeight = 420.dp, onClose = vm::closeDiagram)
        }
        CallControls(
            call = call,
            compact = false,
            onMute = vm::toggleMute,
            onSound = vm::onSoundTap,
            onSoundLong = vm::openAudioPicker,
            onCamera = { if (call.hasLocalVideo) vm.toggleCamera() else vm.enableVideo() },
            onHold = vm::toggleHold,
            onEnd = vm::leave,
            onInvite = vm::invite,
            onLink = vm::toggleDiagram,
            more = ui.moreOpen,
            onMore = vm::setMoreOpen,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
            translucent = hasAnyVideo(tiles),
            onShare = {
                if (call.screenSharing) vm.stopScreenSharing()
                else context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                    .let { it as? MediaProjectionManager }
                    ?.let { shareConsent.launch(it.createScreenCaptureIntent()) }
            },
            onEffects = vm::openEffects,
        )
        CallNoticesHost(Modifier.align(Alignment.BottomCenter))
    }
    if (ui.effectsOpen) {
        val selection by vm.effectSelection.collectAsStateWithLifecycle()
        val effectStatus by vm.effectStatus.collectAsStateWithLifecycle()
        val pinned by vm.pinnedBackgroundId.collectAsStateWithLifecycle()
        CallEffectsSheet129(
            selection, effectStatus, pinned,
            onBackground = vm::selectBackground,
            onMask = vm::selectMask,
            onClear = vm::clearEffects,
            onPin = vm::pinBackground,
            onUnpin = vm::unpinBackground,
            onDismiss = vm::closeEffects,
        )
    }
    if (ui.audioSheet) {
        AudioDevicePickerSheet(call.audioDevices, ui.audioNotice, vm::chooseAudioDevice, vm::closeAudioPicker)
    }
    val participant = ui.participantId?.let { id -> tiles.firstOrNull { it.id == id } }
    if (participant != null) {
        // The diagram's nodes follow the peers in tile order, after the local tile.
        val link = report.nodes.getOrNull(tiles.indexOf(participant) - 1)?.line ?: LinkGrade.Unknown
        ParticipantSheet(
            tile = participant,
            link = link,
            onWrite = vm::closeParticipant,
            onFullscreen = { vm.focus(participant.id); vm.closeParticipant() },
            onProfile = vm::closeParticipant,
            onDismiss = vm::closeParticipant,
            onMute = { vm.muteParticipant(participant.id) }.takeIf { call.canModerate && participant.id != LOCAL_TILE_ID },
            onKick = { vm.kickParticipant(participant.id) }.takeIf { call.canModerate && participant.id != LOCAL_TILE_ID },
        )
    }
}
