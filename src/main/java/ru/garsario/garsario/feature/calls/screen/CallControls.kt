/*
 * Builds the in-call control panel: two rows of three round glass buttons, a floating "More" menu
 * anchored to the More button, and a bottom sheet for picking the audio output device. Call state
 * from CallEngineState decides each button's click handler, active colour, dimming and spoken
 * state, and every tap leaves through a callback lambda. The caller owns the `more` flag;
 * CallControls only asks for changes through onMore. The panel and each button record their own
 * root position and subtract it from the backdrop position, so the glass shows what lies behind
 * them. Accessibility settings are remembered once in CallControls and passed down through
 * LocalGlassAccessibility089.
 */
package ru.garsario.garsario.feature.calls.screen

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.ui.GlassAccessibility089
import ru.garsario.garsario.ui.LocalGlassAccessibility089
import ru.garsario.garsario.ui.drawGlassBackdrop089
import ru.garsario.garsario.ui.drawGlassEdges086
import ru.garsario.garsario.ui.glassBackdropAvailable089
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.UiMotion
import ru.garsario.garsario.ui.motion.pressMotion
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103
import ru.garsario.garsario.ui.rememberGlassAccessibility089

/**
 * Shared label style: white centred text with a dark shadow 1px below and a 3px blur, so labels
 * stay readable over video or glass.
 */
val callControlLabelStyle087 = TextStyle(
    color = Color.White,
    shadow = Shadow(
        color = Color.Black.copy(alpha = 0.90f),
        offset = Offset(0f, 1f),
        blurRadius = 3f,
    ),
    textAlign = TextAlign.Center,
)

/**
 * Turns call state into six buttons. A button whose onClick is null cannot be clicked and gets no
 * press motion. `dimmed` only lowers opacity, so a dimmed button with a handler still responds to
 * taps.
 */
@Composable
fun CallControls(
    call: CallEngineState,
    compact: Boolean,
    onMute: () -> Unit,
    onSound: () -> Unit,
    onSoundLong: () -> Unit,
    onCamera: () -> Unit,
    onHold: () -> Unit,
    onEnd: () -> Unit,
    onInvite: () -> Unit,
    onLink: () -> Unit,
    more: Boolean,
    onMore: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    translucent: Boolean = false,
    onShare: () -> Unit = {},
    onShareTouches: (() -> Unit)? = null,
    glassBackdrop: CallGlassBackdrop085? = null,
    onEffects: () -> Unit = {},
) {
    // 60dp when compact, otherwise 68dp; the icon inside is 40% of this.
    val size = controlSize(compact)
    // Якорь кнопки «Ещё»: по его границам ставится меню.
    val moreAnchor = rememberFloatingContextAnchor103()
    // Video counts as on only when there is local video, the camera is not off and the screen is
    // not being shared. With the camera on during screen sharing, the button shows as inactive.
    val localVideoActive = call.hasLocalVideo && !call.cameraOff && !call.screenSharing
    // A non-null talk start time means the conversation has begun; the hold button depends on
    // this.
    val talkActive = call.talkStartedAt != null
    // Remembered graphics layer handed to the panel glass as `blurred`, so it survives
    // recomposition.
    val glassLayer = rememberGraphicsLayer()
    // Remembered here and provided below; CallControl reads LocalGlassAccessibility089, so the
    // buttons must stay inside this provider.
    val accessibility = rememberGlassAccessibility089()
    // Позиция панели в координатах корня — для выборки фона под стеклом.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    // Remembered so the same shape instance reaches the glass modifier on every recomposition.
    val glassShape = remember { RoundedCornerShape(32.dp) }
    // Motion stays on only if the outer setting allows it and reduceMotion is off; either one can
    // turn animation off for the whole panel.
    CompositionLocalProvider(
        LocalGlassAccessibility089 provides accessibility,
        LocalUiMotionEnabled provides (LocalUiMotionEnabled.current && !accessibility.reduceMotion),
    ) {
        // Position is captured after the outer padding, so rootOffset is the glass panel's
        // top-left corner. It is passed as a lambda so the glass reads the latest value when it
        // draws. The inner padding comes after the glass and insets only the buttons.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = if (compact) 8.dp else 14.dp, vertical = 10.dp)
                .onGloballyPositioned { rootOffset = it.positionInRoot() }
                .callGlassPanel085(
                    shape = glassShape,
                    backdrop = glassBackdrop,
                    blurred = glassLayer,
                    position = { rootOffset },
                    video = translucent,
                    accessibility = accessibility,
                )
                .padding(horizontal = if (compact) 4.dp else 10.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Три кнопки сверху, три снизу — одинаковый вес.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Video has no handler while sharing or while a share is busy. It is dimmed in
                // those cases and on hold, yet it stays tappable on hold.
                CallControl(
                    icon = XionIcons.videocam,
                    label = "Видео",
                    size = size,
                    compact = compact,
                    onClick = onCamera.takeIf { !call.screenSharing && !call.screenShareBusy },
                    active = localVideoActive,
                    dimmed = call.onHold || call.screenSharing || call.screenShareBusy,
                    state = if (localVideoActive) "включено" else "выключено",
                    glassBackdrop = glassBackdrop,
                    video = translucent,
                )
                // Кнопка вывода звука: удержание открывает выбор устройства.
                // Иконка и подпись показывают активное устройство.
                CallControl(
                    icon = CallTexts.routeIcon(call),
                    label = CallTexts.routeLabel(call),
                    size = size,
                    compact = compact,
                    onClick = onSound,
                    active = call.speakerOn || call.bluetoothOn,
                    highlight = if (call.bluetoothOn) CallColors.bluetooth else null,
                    onLongClick = onSoundLong,
                    onLongClickLabel = "выбрать, куда выводить звук",
                    glassBackdrop = glassBackdrop,
                    video = translucent,
                )
                // Active means muted. On hold the button is dimmed but still toggles the
                // microphone.
                CallControl(
                    icon = XionIcons.micOff,
                    label = "Откл. звук",
                    size = size,
                    compact = compact,
                    onClick = onMute,
                    active = call.muted,
                    dimmed = call.onHold,
                    state = if (call.muted) "микрофон выключен" else "микрофон включён",
                    glassBackdrop = glassBackdrop,
                    video = translucent,
                )
            }
            // Second row: More, Hold and End, each taking a third of the width like the first row.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The anchor modifier records this button's bounds for the menu. Tapping only asks
                // the caller to set `more` to true.
                CallControl(
                    icon = XionIcons.moreHoriz,
                    label = "Ещё",
                    size = size,
                    compact = compact,
                    onClick = { onMore(true) },
                    glassBackdrop = glassBackdrop,
                    video = translucent,
                    modifier = moreAnchor.modifier,
                )
                // Удержание доступно только после начала разговора
                // (или чтобы снять уже включённое).
                CallControl(
                    icon = if (call.onHold) XionIcons.playArrow else XionIcons.pause,
                    label = if (call.onHold) "Продолжить" else "Удержание",
                    size = size,
                    compact = compact,
                    onClick = onHold.takeIf { talkActive || call.onHold },
                    active = call.onHold,
                    dimmed = !talkActive && !call.onHold,
                    state = if (call.onHold) "на удержании" else "разговор продолжается",
                    glassBackdrop = glassBackdrop,
                    video = translucent,
                )
                // Hang-up keeps the fixed CallColors.hangUp background and is never dimmed or
                // disabled.
                CallControl(
                    icon = XionIcons.callEnd,
                    label = "Завершить",
                    size = size,
                    compact = compact,
                    onClick = onEnd,
                    background = CallColors.hangUp,
                    glassBackdrop = glassBackdrop,
                    video = translucent,
                )
            }
        }
        // Меню «Ещё» открыто, пока more = true; каждый пункт сначала закрывает его.
        if (more) {
            // canShare is false while a share is busy. Otherwise it is true when already sharing,
            // so it can be stopped even on hold, or when the call is active and not on hold. A
            // null onShareTouches stays null, which hides that row. The sound row opens the same
            // picker as a long press on the sound button.
            MoreSheet(
                onInvite = { onMore(false); onInvite() },
                sharing = call.screenSharing,
                canShare = !call.screenShareBusy && (call.screenSharing || (call.active && !call.onHold)),
                onDismiss = { onMore(false) },
                onShare = { onMore(false); onShare() },
                onShareTouches = onShareTouches?.let { { onMore(false); it() } },
                onSound = { onMore(false); onSoundLong() },
                onLink = { onMore(false); onLink() },
                onEffects = { onMore(false); onEffects() },
                // Меню привязано к границам кнопки «Ещё».
                anchorBounds = moreAnchor.bounds,
            )
        }
    }
}

// Плавающее меню дополнительных действий звонка.
@Composable
private fun MoreSheet(
    onInvite: () -> Unit,
    sharing: Boolean,
    canShare: Boolean,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onShareTouches: (() -> Unit)?,
    onSound: () -> Unit,
    onLink: () -> Unit,
    onEffects: () -> Unit,
    anchorBounds: IntRect? = null,
) {
    // expanded is fixed at true because visibility depends on the caller's `more` flag. Dismissing
    // calls onDismiss, which sets it back to false.
    FloatingContextMenu103(
        expanded = true,
        onDismissRequest = onDismiss,
        anchorBounds = anchorBounds,
    ) {
        // Rows appear in a fixed order: Effects, share, show touches (while sharing), sound
        // output, add participant, link quality.
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            MoreRow(
                icon = XionIcons.star,
                text = "Эффекты",
                onClick = onEffects,
            )
            // The label switches between starting and stopping. When canShare is false the row is
            // faded and ignores taps.
            MoreRow(
                icon = XionIcons.screenShare,
                text = if (sharing) "Остановить показ" else "Поделиться экраном",
                onClick = onShare,
                enabled = canShare,
            )
            // Пункт виден только во время показа экрана.
            if (sharing && onShareTouches != null) {
                MoreRow(
                    icon = XionIcons.radioButtonUnchecked,
                    text = "Показывать касания",
                    onClick = onShareTouches,
                )
            }
            MoreRow(
                icon = XionIcons.volumeUp,
                text = "Куда выводить звук",
                onClick = onSound,
            )
            MoreRow(
                icon = XionIcons.personAddAlt1,
                text = "Добавить участника",
                onClick = onInvite,
            )
            MoreRow(
                icon = XionIcons.signalCellularAlt,
                text = "Качество связи",
                onClick = onLink,
            )
        }
    }
}

/**
 * One full-width menu row at least 64dp tall. When disabled it is drawn at 45% opacity and is not
 * clickable.
 */
@Composable
private fun MoreRow(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Read during composition, because a composition local cannot be read inside the click lambda.
    val haptic = LocalHapticFeedback.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, role = Role.Button) {
                // The haptic tick plays before the action runs.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description: the text beside the icon already names the row.
        Icon(imageVector = icon, contentDescription = null, Modifier.size(28.dp))
        Spacer(Modifier.width(18.dp))
        Text(text, fontSize = 19.sp, style = MaterialTheme.typography.titleLarge)
    }
}

/** Кнопка звонка: круглая иконка с подписью под ней. */
@Composable
private fun RowScope.CallControl(
    icon: ImageVector,
    label: String,
    size: Dp,
    compact: Boolean,
    onClick: (() -> Unit)?,
    active: Boolean = false,
    dimmed: Boolean = false,
    background: Color? = null,
    highlight: Color? = null,
    /** Состояние кнопки для TalkBack (stateDescription). */
    state: String? = null,
    onLongClick: (() -> Unit)? = null,
    onLongClickLabel: String? = null,
    glassBackdrop: CallGlassBackdrop085? = null,
    video: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Comes from the provider in CallControls; reduceMotion and opaque control both animation and
    // glass drawing.
    val accessibility = LocalGlassAccessibility089.current
    val reduceAnimations = accessibility.reduceMotion
    val uiMotionEnabled = LocalUiMotionEnabled.current
    // Colour transition length: a 200ms base passed to UiMotion.duration together with whether
    // motion is allowed here.
    val animationSpec = tween<Color>(
        durationMillis = UiMotion.duration(uiMotionEnabled && !reduceAnimations, 200),
    )
    // Цвет кнопки плавно переходит к цвету текущего состояния.
    val targetColor = callControlColor089(active, background, highlight, accessibility.opaque)
    // The animated colour is used for both the fill and the foreground, so the icon tint follows
    // the transition.
    val color by animateColorAsState(
        targetValue = targetColor,
        animationSpec = animationSpec,
        label = "callControlColor",
    )
    // The icon colour is derived from the current animated fill, not the target.
    val fg = callButtonForeground091(color)
    // One source feeds the press motion, the click handling and the ripple on the circle, so
    // pressing anywhere in the column ripples the circle.
    val interactionSource = remember { MutableInteractionSource() }
    // weight(1f) splits the row evenly. Opacity is applied to the whole column, label included.
    // combinedClickable needs a non-null onClick, so an empty lambda fills in while `enabled` is
    // false. stateDescription is set only when a state is given.
    Column(
        modifier
            .weight(1f)
            .pressMotion(interactionSource, enabled = onClick != null && !reduceAnimations)
            .alpha(if (dimmed) 0.45f else 1f)
            .combinedClickable(
                interactionSource = interactionSource,
                // Ripple рисуется только на круглой кнопке, а не на всей колонке.
                indication = null,
                enabled = onClick != null,
                role = Role.Button,
                onLongClickLabel = onLongClickLabel,
                onLongClick = onLongClick,
                onClick = onClick ?: {},
            )
            .semantics { state?.let { stateDescription = it } },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clip comes first, then glass, then ripple, so both the glass and the ripple stay inside
        // the circle.
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .callButtonGlass(
                    tint = color,
                    backdrop = glassBackdrop,
                    video = video,
                    accessibility = accessibility,
                )
                .indication(interactionSource, ripple()),
            contentAlignment = Alignment.Center,
        ) {
            // Tinted with fg so it contrasts with the animated fill.
            Icon(
                imageVector = icon,
                // Кнопка уже подписана текстом снизу.
                contentDescription = null,
                Modifier.size(size * 0.4f),
                tint = fg,
            )
        }
        // Fixed 8dp gap between the circle and the label.
        Spacer(Modifier.height(8.dp))
        // Подпись ужимается по ширине ячейки; размер кнопки не меняется.
        ControlLabel(label, if (compact) 13.sp else 15.sp)
    }
}

/** Круглая стеклянная подложка кнопки: фон под стеклом, тинт, блик и кромка. */
@Composable
fun Modifier.callButtonGlass(
    tint: Color,
    backdrop: CallGlassBackdrop085?,
    video: Boolean,
    accessibility: GlassAccessibility089,
): Modifier {
    // Each button owns its own layer for the blurred backdrop.
    val layer = rememberGraphicsLayer()
    // Recomputed only when the tint changes; while the colour animates, that means every animation
    // frame. The arguments are fixed here, and the choice between glass and solid colour is made
    // at draw time.
    val glassTint = remember(tint) { callButtonGlassTint091(tint, available = true, opaque = false) }
    // Kept as a state object rather than a delegated property and read inside the draw lambda, so
    // a new position is picked up when the button draws.
    val rootOffset = remember { mutableStateOf(Offset.Zero) }
    return this
        .clip(CircleShape)
        .onGloballyPositioned { rootOffset.value = it.positionInRoot() }
        .drawWithContent {
            // Decided on every draw from the API level, the source size, the accessibility
            // settings and the video flag. It is true only when backdrop is non-null, which the
            // `!!` below relies on.
            val drawBackdrop = backdrop != null && glassBackdropAvailable089(
                api = Build.VERSION.SDK_INT,
                width = backdrop.source.size.width,
                height = backdrop.source.size.height,
                accessibility = accessibility,
                video = video,
            )
            if (drawBackdrop) {
                // delta shifts the shared source into this button's coordinates. For example, a
                // backdrop at (0,0) and a button at (100,600) give (-100,-600), so the part behind
                // the button is shown.
                drawGlassBackdrop089(
                    source = backdrop!!.source,
                    blurred = layer,
                    delta = backdrop.position - rootOffset.value,
                    shape = CircleShape,
                    reduceMotion = accessibility.reduceMotion,
                )
            }
            // Over a drawn backdrop, when not opaque, the glass tint is used. Otherwise the tint
            // is drawn at full alpha, so without glass the button is a solid circle.
            drawRect(
                color = if (!accessibility.opaque && drawBackdrop) glassTint else tint.copy(alpha = 1f),
            )
            if (drawBackdrop) {
                // Highlight centred at 28% of the width and 12% of the height, upper left. For a
                // 68dp button that is about (19dp, 8dp), with a radius of 51dp.
                val gloss = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.14f),
                        Color.White.copy(alpha = 0.025f),
                        Color.Transparent,
                    ),
                    center = Offset(size.width * 0.28f, size.height * 0.12f),
                    radius = size.minDimension * 0.75f,
                )
                drawCircle(brush = gloss)
            }
            // Edges depend only on opacity, not on whether a backdrop was drawn.
            if (!accessibility.opaque) {
                drawGlassEdges086(shape = CircleShape)
            }
            // Content is drawn last, so the icon and the ripple sit on top of the glass.
            drawContent()
        }
}

/** Подпись кнопки в одну строку: шрифт уменьшается по ширине от [max] до 9sp. */
@Composable
private fun ControlLabel(text: String, max: TextUnit) {
    // Fills the button's cell and never wraps. Auto-size steps down 0.5sp at a time until the text
    // fits: 15sp can shrink through 14.5sp, 14sp and so on, to no less than 9sp.
    BasicText(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 3.dp, vertical = 2.dp),
        style = callControlLabelStyle087,
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 9.sp,
            maxFontSize = max,
            stepSize = 0.5.sp,
        ),
    )
}

/**
 * Lists audio devices in the given order and marks the ones flagged selected. Tapping a row only
 * calls onChoose and leaves the sheet open; the caller supplies the new selection and any notice.
 * "Done" animates the sheet closed and then calls onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioDevicePickerSheet(
    devices: List<CallAudioDevice>,
    notice: String?,
    onChoose: (CallAudioDevice) -> Unit,
    onDismiss: () -> Unit,
) {
    // Opens straight to full height, with no half-open step.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Scope for the hide animation started by the "Done" button.
    val scope = rememberCoroutineScope()
    // Цвет отметки выбранного устройства с контрастом не ниже 3 к фону шторки.
    val checkColor = accessibleTone(
        color = CallColors.speaking,
        background = BottomSheetDefaults.ContainerColor,
        minRatio = 3.0,
    )

    // A swipe or a tap outside goes straight to onDismiss, without the hide-then-dismiss sequence
    // used by "Done".
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state) {
        Column(Modifier.fillMaxWidth()) {
            Text(
                text = "Куда выводить звук",
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 10.dp),
                style = MaterialTheme.typography.titleLarge,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Только список скроллится, заголовок и низ фиксированы.
            androidx.compose.foundation.layout.Column(
                // weight не даёт длинному списку вытолкнуть кнопку «Готово»
                // за край экрана.
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Selection is read from each device's `selected` flag; nothing is tracked
                // locally.
                devices.forEach { device ->
                    AudioDeviceRow(device, checkColor) { onChoose(device) }
                }
            }
            // Shown in the error colour, and only when a notice is given.
            notice?.let {
                Text(
                    text = it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // invokeOnCompletion runs onDismiss once the hide job ends, whether it finishes or is
            // cancelled.
            Button(
                onClick = {
                    scope.launch { state.hide() }.invokeOnCompletion { onDismiss() }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .heightIn(min = 56.dp),
            ) { Text("Готово", style = MaterialTheme.typography.titleMedium) }
        }
    }
}

/**
 * One device row: icon, name and, when selected, a check mark.
 */
@Composable
private fun AudioDeviceRow(
    device: CallAudioDevice,
    checkColor: Color,
    onClick: () -> Unit,
) {
    // selectable with the RadioButton role reports the selected state to accessibility services,
    // and the whole row is the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .selectable(device.selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = CallTexts.deviceIcon(device),
            contentDescription = null,
            Modifier.size(32.dp),
        )
        Spacer(Modifier.width(16.dp))
        // Takes the remaining width; the selected device's name is semi-bold.
        Text(
            device.title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontSize = 20.sp,
            fontWeight = if (device.selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The check mark appears only on selected devices, tinted with the contrast-adjusted
        // colour.
        if (device.selected) {
            Icon(
                imageVector = XionIcons.checkCircle,
                contentDescription = null,
                Modifier.size(30.dp),
                tint = checkColor,
            )
        }
    }
}

/**
 * The icon takes 40% of this size: 24dp when compact, 27.2dp otherwise.
 */
fun controlSize(compact: Boolean): Dp = if (compact) 60.dp else 68.dp
