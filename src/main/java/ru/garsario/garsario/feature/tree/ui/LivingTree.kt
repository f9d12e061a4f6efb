/*
 * Draws a family tree screen that the user can pan and zoom. LivingTreeView collects the tree, the
 * current user and the family prefs from the view model. It shows a hint text when there is no
 * data or at most one person, and otherwise hands the tree to LivingTreeCanvas. The canvas lays
 * the tree out once per tree value and builds a TreeViewportMath from the canvas and view sizes in
 * px. Touch input moves a saveable TreeViewState, whose transform drives one graphics layer that
 * holds the couple frames, the branches and the cards. Tapping a card sends its id and on-screen
 * bounds back up, where menuFor and showFor decide whether CardMenuSheet or PersonSheet is
 * composed.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garsario.garsario.R
import ru.garsario.garsario.app.nav.LocalNavController
import ru.garsario.garsario.app.nav.RelativesTreeRoute
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinRect
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.KinUnit
import ru.garsario.garsario.feature.tree.family.TreeViewportMath
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Живое дерево: пан и зум через [TreeViewState] и [TreeViewportMath], детализация карточек
 * по масштабу, инерционный скролл после жеста.
 */

// Коэффициент экспоненциального затухания скорости инерционного скролла.
private const val FLING_FRICTION = 2.67f

// Ниже этой скорости при отпускании инерция не запускается, дерево считается остановленным сразу.
private const val MIN_FLING_DP_PER_S = 50.0

@Composable
fun LivingTreeView(
    familyId: String,
    modifier: Modifier = Modifier,
    vm: LivingTreeViewModel = hiltViewModel(),
) {
    val tree by vm.tree.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    // The flow and its initial value are both remembered per familyId, so switching family starts
    // a new collection; the first composition uses vm.prefsNow until the flow emits.
    val prefs by remember(familyId) { vm.prefs(familyId) }.collectAsStateWithLifecycle(
        initialValue = remember(familyId) { vm.prefsNow(familyId) },
    )
    val controller = LocalNavController.current
    val snackbarState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Прямоугольник карточки на экране, id карточки с открытым меню и id показанной карточки.
    var anchorBounds by remember { mutableStateOf<IntRect?>(null) }
    var menuFor by remember { mutableStateOf<String?>(null) }
    // The menu and the person sheet use separate ids, so one click handler can close the menu and
    // open the sheet in the same frame.
    var showFor by remember { mutableStateOf<String?>(null) }

    Box(modifier = modifier.fillMaxSize()) {
        when (val loaded = tree) {
            null -> CenteredText("Нет данных пользователя")
            else -> {
                // With zero or one person in byId there are no relations to draw, so the hint
                // replaces the canvas.
                if (loaded.byId.size <= 1) {
                    CenteredText(
                        "Пока некого показать.\nДобавьте родных в разделе «Семья и родные» — они появятся здесь.",
                    )
                } else {
                    LivingTreeCanvas(
                        tree = loaded,
                        prefs = prefs,
                        onCardMenu = { id, rect ->
                            anchorBounds = rect
                            menuFor = id
                        },
                    )
                }
            }
        }
        SnackbarHost(hostState = snackbarState, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // Everything below runs only while a tree is loaded; if the tree turns null, menuFor and
    // showFor keep their values but nothing is composed for them.
    val currentTree = tree ?: return

    // Меню карточки: своя — «Изменить», чужая — «Предложить изменения» её автору.
    menuFor?.let { id ->
        val person = currentTree.byId[id]
        if (person == null) {
            // The person vanished from a newer tree while the menu was pending, so the id is
            // cleared from an effect instead of writing state during composition.
            LaunchedEffect(id) { menuFor = null }
        } else {
            // A card counts as own when it has no recorded creator or was created by the current
            // user; while user is still null, any card with a creator is treated as someone
            // else's.
            val own = person.createdByUserId == null || person.createdByUserId == user?.id
            // Propose is offered only when own is false, which needs a non-null createdByUserId,
            // so the elvis return below does not trigger from the menu.
            CardMenuSheet(
                own = own,
                onDismiss = { menuFor = null },
                onShow = {
                    menuFor = null
                    showFor = person.id
                },
                onEdit = {
                    menuFor = null
                    controller.navigate(RelativesTreeRoute(person.id, listOf(person.id)))
                },
                onPropose = {
                    menuFor = null
                    val creatorId = person.createdByUserId ?: return@CardMenuSheet
                    scope.launch { openDirectChat(vm, creatorId, controller, person, snackbarState) }
                },
                anchorBounds = anchorBounds,
            )
        }
    }

    // Same pattern as the menu: a stale showFor is cleared in an effect, otherwise PersonSheet is
    // shown for the person.
    showFor?.let { id ->
        val person = currentTree.byId[id]
        if (person == null) {
            LaunchedEffect(id) { showFor = null }
        } else {
            PersonSheet(p = person, onDismiss = { showFor = null })
        }
    }
}

@Composable
private fun CenteredText(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun LivingTreeCanvas(
    tree: KinTree,
    prefs: FamilyPrefs,
    onCardMenu: (personId: String, bounds: IntRect) -> Unit,
) {
    // The layout is recomputed only when a new tree instance arrives; layout coordinates are in
    // dp.
    val layout = remember(tree) { KinLayout.compute(tree) }
    // Density as a Double converts the layout's dp into the px the viewport math and pointer
    // events use.
    val density = LocalDensity.current.density.toDouble()
    // saveable: видовое состояние переживает поворот экрана и смерть процесса.
    val state = rememberSaveable(saver = TreeViewState.Saver) { TreeViewState() }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }

    // Геометрия окна зависит от фактических размеров области и пересобирается при их смене.
    val math = remember(layout, viewSize, density) {
        // Every argument is in px. For example, a 1000×800 dp canvas at density 2.5 becomes
        // 2500×2000, and the third argument is 600 dp scaled the same way.
        TreeViewportMath(
            layout.canvasWidth * density,
            layout.canvasHeight * density,
            600.0 * density,
            viewSize.width.toDouble(),
            viewSize.height.toDouble(),
        )
    }
    // The pointerInput(Unit) block is never restarted, so it reads math through this holder to
    // pick up the latest instance after a resize.
    val mathState = rememberUpdatedState(math)
    val scope = rememberCoroutineScope()
    // A one-slot array holds the running fling job across recompositions without triggering any,
    // and lets both the gesture loop and the fling launch replace it.
    val flingJob = remember { arrayOf<Job?>(null) }

    // This reruns on every new math, but it only centers while state.centered is false and after
    // the first measurement; with a zero view size the math would describe an empty viewport.
    LaunchedEffect(math) {
        if (!state.centered && viewSize != IntSize.Zero) {
            // The ego's center is converted from dp to px and the view is placed around it.
            state.set(
                math.centeredOn(
                    layout.egoCenter.x * density,
                    layout.egoCenter.y * density,
                ),
            )
            state.centered = true
        }
    }

    val displayScale = state.displayScale
    // The detail level follows the current display scale, and cards, frames and branches all use
    // the same level.
    val detail = KinLayout.detailForScale(displayScale)
    // Прямоугольники карточек пересчитываются только при смене детализации или масштаба.
    val boxes = remember(layout, detail, displayScale) { layout.boxes(detail, displayScale) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { viewSize = it }
            .clipToBounds()
            .pointerInput(Unit) {
                // Each gesture first cancels any running fling, so a new touch stops inertia at
                // once. requireUnconsumed = false still sees a down that a card's clickable has
                // already consumed.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    flingJob[0]?.cancel()
                    flingJob[0] = null
                    val velocity = VelocityTracker()
                    // travelled sums the pan in px, and the tracker gets that running position
                    // divided by density; the velocity therefore comes out in dp/s, matching
                    // MIN_FLING_DP_PER_S. For example, 250 px at density 2.5 is 100 dp.
                    var travelled = Offset.Zero
                    do {
                        val event = awaitPointerEvent()
                        val pan = event.calculatePan()
                        val zoom = event.calculateZoom()
                        val centroid = event.calculateCentroid(useCurrent = false)
                        travelled += pan
                        velocity.addPosition(
                            event.changes.first().uptimeMillis,
                            Offset((travelled.x / density).toFloat(), (travelled.y / density).toFloat()),
                        )
                        // The view state takes dp and the density (its transform is in px), so pixel
                        // pan and centroid are divided by density before being applied.
                        state.applyScroll(mathState.value, pan.x / density, pan.y / density, density)
                        // Zoom is applied after the pan on every event, around the centroid in dp.
                        // With one pointer calculateZoom returns 1, so a one-finger drag only
                        // pans.
                        state.applyZoom(
                            mathState.value,
                            zoom,
                            centroid.x / density,
                            centroid.y / density,
                            density,
                        )
                        // Moved changes are consumed, so the cards' click detectors treat a drag
                        // as cancelled instead of firing a tap when the finger lifts.
                        event.changes.forEach { if (it.positionChanged()) it.consume() }
                    } while (event.changes.any { it.pressed })
                    // Инерция доигрывает жест экспоненциально затухающей скоростью.
                    val v = velocity.calculateVelocity()
                    var vx = v.x.toDouble()
                    var vy = v.y.toDouble()
                    // Speed is measured as |vx|+|vy|. For example, (40, 20) dp/s gives 60, above
                    // 50, so inertia starts and runs until the sum drops below 25.
                    if (abs(vx) + abs(vy) > MIN_FLING_DP_PER_S) {
                        // The fling runs in the composition scope rather than the pointer
                        // coroutine, so it continues after the gesture block returns until the
                        // next down cancels it.
                        flingJob[0] = scope.launch {
                            val dt = 0.016
                            // Each 16 ms step scrolls by v·dt dp and multiplies v by
                            // exp(−2.67·0.016) ≈ 0.958. Starting at 1000 dp/s, it takes about
                            // ln(40)/2.67 ≈ 1.4 s, or roughly 86 steps, to fall to 25.
                            while (abs(vx) + abs(vy) > MIN_FLING_DP_PER_S / 2) {
                                state.applyScroll(mathState.value, vx * dt, vy * dt, density)
                                vx *= exp(-FLING_FRICTION * dt)
                                vy *= exp(-FLING_FRICTION * dt)
                                delay(16)
                            }
                        }
                    }
                }
            },
    ) {
        // The background sits outside the transformed layer, so it only reacts to scale, not to
        // panning.
        TreeBackground(prefs, displayScale)
        // The graph is withheld until centering has run, so no frame shows it at the default
        // transform.
        if (state.centered) {
            // Весь граф в координатах канвы; сдвиг и масштаб берутся из модели вида.
            Box(
                modifier = Modifier
                    .wrapContentSize(align = Alignment.TopStart, unbounded = true)
                    .requiredSize(layout.canvasWidth.toFloat().dp, layout.canvasHeight.toFloat().dp)
                    .graphicsLayer {
                        // The transform is read inside the layer block, so pan and zoom changes
                        // redraw the layer without recomposing the cards. With the origin at 0,0,
                        // a screen px equals a canvas px times scale plus tx or ty.
                        val t = state.transform
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = t.scale.toFloat()
                        scaleY = t.scale.toFloat()
                        translationX = t.tx.toFloat()
                        translationY = t.ty.toFloat()
                    },
            ) {
                // Рамки пар и ветки рисуются под карточками.
                Canvas(Modifier.fillMaxSize()) {
                    drawCoupleFrames(tree, layout, boxes, detail, displayScale)
                    drawBranches(layout, boxes)
                }
                // Boxes without a matching person are skipped. key(id) keeps each card's anchor
                // and remembered state tied to its person when the order of boxes changes.
                for ((id, rect) in boxes) {
                    val person = tree.byId[id] ?: continue
                    key(id) {
                        val anchor = rememberFloatingContextAnchor103()
                        // The accessibility text is the name, or a dash, plus the birth year only
                        // when showBirthYearInTree allows it.
                        val description = buildString {
                            append(person.fio.ifEmpty { "—" })
                            person.birthYear?.takeIf { person.showBirthYearInTree }?.let { append(", $it") }
                        }
                        Box(
                            modifier = Modifier
                                .offset { IntOffset((rect.left * density).roundToInt(), (rect.top * density).roundToInt()) }
                                .size(rect.width.toFloat().dp, rect.height.toFloat().dp)
                                .then(anchor.modifier)
                                .combinedClickable(
                                    interactionSource = null,
                                    indication = null,
                                    onClickLabel = "Действия",
                                    onLongClickLabel = "Действия",
                                    onClick = { anchor.bounds?.let { onCardMenu(id, it) } },
                                    onLongClick = { anchor.bounds?.let { onCardMenu(id, it) } },
                                )
                                .semantics { contentDescription = description },
                        ) {
                            // The two flags mark the ego's card and a card linked to an app
                            // account; the inner semantics are cleared, so only the outer
                            // description is read aloud.
                            KinCard(
                                person,
                                detail,
                                displayScale,
                                id == tree.egoId,
                                person.matchedUserId != null,
                                Modifier.fillMaxSize().clearAndSetSemantics {},
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Фон за деревом: обои семьи или стандартная листва, при необходимости подсвеченные белым. */
@Composable
private fun TreeBackground(prefs: FamilyPrefs, scale: Double) {
    // ≥1: подложка не сжимается меньше экрана.
    val safeScale = maxOf(1.0, scale).toFloat()
    // The bundled foliage drawable doubles as the placeholder and the error image for remote
    // wallpaper.
    val baseDrawable = painterResource(R.drawable.tree_foliage)
    val bgUrl = AppConfig.mediaUrl(prefs.bgUrl)
    // The graphics layer scales around the image center by default. For example, scale 0.5 is
    // raised to 1, while scale 2 enlarges the background twice, and the outer clip cuts the
    // overflow.
    val imageModifier = Modifier.fillMaxSize().graphicsLayer {
        scaleX = safeScale
        scaleY = safeScale
    }
    Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
        // A null media URL means no custom wallpaper, so the local drawable is drawn directly.
        if (bgUrl != null) {
            AsyncImage(
                model = bgUrl,
                contentDescription = null,
                modifier = imageModifier,
                contentScale = ContentScale.Crop,
                placeholder = baseDrawable,
                error = baseDrawable,
            )
        } else {
            Image(baseDrawable, contentDescription = null, modifier = imageModifier, contentScale = ContentScale.Crop)
        }
        if (prefs.bgLighten > 0) {
            // The overlay alpha is bgLighten clamped to 0..1; for example, 0.3 gives 30% white
            // over the image.
            Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = prefs.bgLighten.coerceIn(0.0, 1.0).toFloat())))
        }
    }
}

// MARK: - Связи (отрисовка)

private fun DrawScope.drawCoupleFrames(
    tree: KinTree,
    layout: KinLayout,
    boxes: Map<String, KinRect>,
    detail: Int,
    scale: Double,
) {
    // Only couples get a frame, built from members[0] and members[1]; a pair where either card has
    // no box is skipped.
    for (unit in layout.units) {
        if (!unit.isCouple) continue
        val a = boxes[unit.members[0]] ?: continue
        val b = boxes[unit.members[1]] ?: continue
        // Denser detail (level 3 and up) uses a tighter padding and smaller corner band, since
        // cards are smaller.
        val pad = if (detail >= 3) 4.0 else 7.0
        val left = minOf(a.left, b.left) - pad
        val top = minOf(a.top, b.top) - pad
        val right = maxOf(a.right, b.right) + pad
        val bottom = maxOf(a.bottom, b.bottom) + pad
        // The partners are ordered by on-screen left edge, so each half of the fill takes the
        // color of the card on that side.
        val leftActor = if (a.left <= b.left) tree.get(unit.members[0]) else tree.get(unit.members[1])
        val rightActor = if (a.left <= b.left) tree.get(unit.members[1]) else tree.get(unit.members[0])
        val leftGender = leftActor?.gender ?: "unspecified"
        val rightGender = rightActor?.gender ?: "unspecified"
        val isMine = unit.members.contains(tree.egoId)
        // Рамка пары с участием эго не масштабируется, у остальных пар — 1.5 dp.
        val ringWidth = (if (isMine) KinLayout.nonScalingWidth(scale) else 1.5).dp.toPx()
        // fillBand sets the corner radius of both the fill and the ring, 14 dp at coarse detail
        // and 9 dp at fine detail.
        val fillBand = (if (detail >= 3) 9.0 else 14.0).dp.toPx()
        val l = left.dp.toPx()
        val t = top.dp.toPx()
        val r = right.dp.toPx()
        val bottomPx = bottom.dp.toPx()
        val ringInset = ringWidth
        // Заливка: левая половина цветом пола левого партнёра, правая — правого, полупрозрачно.
        val fillRect = RoundRect(
            left = l + ringInset,
            top = t + ringInset,
            right = r - ringInset,
            bottom = bottomPx - ringInset,
            radiusX = (fillBand - 1.5.dp.toPx()).coerceAtLeast(0f),
            radiusY = (fillBand - 1.5.dp.toPx()).coerceAtLeast(0f),
        )
        val fillPath = Path().apply { addRoundRect(fillRect) }
        // Clipping to the rounded fill lets two plain rectangles split at the midpoint form two
        // colored halves with rounded outer corners.
        clipPath(fillPath) {
            val mid = (fillRect.left + fillRect.right) / 2
            drawRect(
                KinColors.fill(leftGender).copy(alpha = 0.5f),
                topLeft = Offset(fillRect.left, fillRect.top),
                size = Size(mid - fillRect.left, fillRect.height),
            )
            drawRect(
                KinColors.fill(rightGender).copy(alpha = 0.5f),
                topLeft = Offset(mid, fillRect.top),
                size = Size(fillRect.right - mid, fillRect.height),
            )
        }
        // Кольцо поверх заливки, отступ на полштриха.
        val inset = ringWidth / 2
        // A stroke is centered on its path, so shifting by half a stroke and shrinking by a whole
        // one keeps the ring's outer edge on the frame bounds. For example, a 1.5 dp ring is inset
        // 0.75 dp on each side.
        drawRoundRect(
            color = if (isMine) KinColors.account else KinColors.branch.copy(alpha = 0.5f),
            topLeft = Offset(l + inset, t + inset),
            size = Size(r - l - ringInset, bottomPx - t - ringInset),
            cornerRadius = CornerRadius((fillBand - inset).coerceAtLeast(0f)),
            style = Stroke(width = ringWidth),
        )
    }
}

/**
 * Each edge runs from a parent anchor to the bottom center of the child's card. The anchor is the
 * named parent's card when via is set, otherwise the whole family unit; edges with a missing unit
 * or child box are skipped.
 */
private fun DrawScope.drawBranches(layout: KinLayout, boxes: Map<String, KinRect>) {
    val stroke = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round)
    val dotRadius = 4.5.dp.toPx()
    val livingDots = HashSet<String>()
    for (edge in layout.edges) {
        val parentUnit = layout.unitById[edge.parentUnitId] ?: continue
        val childBox = boxes[edge.childId] ?: continue
        val start = if (edge.via != null) {
            personTop(boxes, edge.via)
        } else {
            unitTop(boxes, parentUnit)
        }
        val endX = childBox.centerX.toFloat().dp.toPx()
        val endY = childBox.bottom.toFloat().dp.toPx()
        // Кубическая кривая от родителей к нижней кромке карточки ребёнка.
        val sag = (endY - start.y) * 0.45f
        val path = Path().apply {
            moveTo(start.x, start.y)
            cubicTo(start.x, start.y + sag, endX, endY - sag, endX, endY)
        }
        drawPath(path, KinColors.branch, style = stroke)
        // HashSet.add is true only the first time, so a start point shared by several children
        // gets a single dot.
        if (livingDots.add(edge.via ?: edge.parentUnitId)) {
            drawCircle(KinColors.branch, radius = dotRadius, center = start)
        }
    }
}

/** Середина верхней кромки карточки человека. */
private fun DrawScope.personTop(boxes: Map<String, KinRect>, id: String): Offset {
    // A person without a box yields Offset.Zero.
    val box = boxes[id] ?: return Offset.Zero
    return Offset(box.centerX.toFloat().dp.toPx(), box.top.toFloat().dp.toPx())
}

/** Середина верхней кромки всех карточек семейной ячейки. */
private fun DrawScope.unitTop(boxes: Map<String, KinRect>, u: KinUnit): Offset {
    // The anchor spans from the leftmost to the rightmost member card at the highest top edge; it
    // is Offset.Zero when no member has a box.
    val lefts = u.members.mapNotNull { boxes[it] }
    val l = lefts.minOfOrNull { it.left } ?: return Offset.Zero
    val r = lefts.maxOfOrNull { it.right } ?: return Offset.Zero
    val tp = lefts.minOfOrNull { it.top } ?: return Offset.Zero
    return Offset(((l + r) / 2).toFloat().dp.toPx(), tp.toFloat().dp.toPx())
}

// MARK: - Меню карточки

@Composable
fun CardMenuSheet(
    own: Boolean,
    onDismiss: () -> Unit,
    onShow: () -> Unit,
    onEdit: () -> Unit,
    onPropose: () -> Unit,
    anchorBounds: IntRect? = null,
) {
    // The menu is passed visible = true; the caller controls visibility by composing this only
    // while menuFor is set.
    FloatingContextMenu103(
        true,
        onDismiss,
        anchorBounds,
    ) {
        Column(Modifier.padding(bottom = 8.dp)) {
            MenuItem(XionIcons.visibilityOutlined, "Показать", null, onShow)
            // Show is always offered, and own chooses between editing the card and contacting its
            // creator.
            if (own) {
                MenuItem(XionIcons.editOutlined, "Изменить", null, onEdit)
            } else {
                MenuItem(
                    XionIcons.forumOutlined,
                    "Предложить изменения",
                    "Написать тому, кто создал карточку",
                    onPropose,
                )
            }
        }
    }
}

@Composable
private fun MenuItem(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String?, onClick: () -> Unit) {
    // The subtitle slot stays null when there is no subtitle, and the transparent container lets
    // the menu's own background show through.
    ListItem(
        headlineContent = { Text(title, style = MaterialTheme.typography.bodyLarge) },
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = { Icon(icon, null) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(onClick = onClick),
    )
}

// MARK: - Карточка «Показать»

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun PersonSheet(
    p: KinPerson,
    onDismiss: () -> Unit,
) {
    // The sheet shows the birth year whenever it is known, unlike the card description, which also
    // checks showBirthYearInTree.
    ModalBottomSheet(
        onDismiss,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                KinAvatar(p.gender, p.avatarUrl, 52.dp, Modifier, true, userId = p.matchedUserId)
                Spacer(Modifier.width(12.dp))
                Text(
                    p.fio.ifEmpty { "—" },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.size(12.dp))
            p.birthYear?.let {
                Text("Год рождения: $it", style = MaterialTheme.typography.bodyLarge)
            }
            if (p.matchedUserId != null) {
                Text(
                    "Связан с аккаунтом в приложении",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
