package ru.garsario.garsario.feature.calls.screen

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.calls.effects.CallBackground129
import ru.garsario.garsario.core.calls.effects.CallEffectSelection129
import ru.garsario.garsario.core.calls.effects.CallEffectStatus129
import ru.garsario.garsario.core.calls.effects.CallEffectsCatalog129
import ru.garsario.garsario.core.calls.effects.CallMask129
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api

/** Short tick for effect taps. */
internal fun callEffectsContent129Feedback(haptic: HapticFeedback) =
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

/** A mask tile's click: re-selecting the current mask does nothing, no feedback and no callback. */
internal fun CallEffectTileClick(
    selection: CallEffectSelection129,
    mask: CallMask129,
    onMask: (CallMask129) -> Unit,
    haptic: HapticFeedback,
): () -> Unit = {
    if (selection.maskId != mask.id) {
        callEffectsContent129Feedback(haptic)
        onMask(mask)
    }
}

/**
 * The video-effects sheet: backgrounds or masks by category, the processing status, pinning the
 * background for later calls and clearing every effect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallEffectsSheet129(
    selection: CallEffectSelection129,
    status: CallEffectStatus129,
    pinnedBackgroundId: String,
    onBackground: (String) -> Unit,
    onMask: (String) -> Unit,
    onClear: () -> Unit,
    onPin: () -> Unit,
    onUnpin: () -> Unit,
    onDismiss: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val thumbnails = remember { EffectsThumbnails132() }
    val masks = rememberSaveable { mutableStateOf(false) }
    val maskCategory = rememberSaveable { mutableStateOf(CallEffectsCatalog129.masks[1].category) }
    val backgroundCategory = rememberSaveable { mutableStateOf(CallEffectsCatalog129.backgrounds.first().category) }
    val categories = if (masks.value) CallEffectsCatalog129.masks.drop(1).map { it.category }.distinct()
    else CallEffectsCatalog129.backgrounds.map { it.category }.distinct()
    val category = if (masks.value) maskCategory.value else backgroundCategory.value
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Эффекты", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = onDismiss) { Icon(XionIcons.close, "Закрыть эффекты") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EffectChip129("Фоны", !masks.value, Role.Tab) { masks.value = false }
                EffectChip129("Маски", masks.value, Role.Tab) { masks.value = true }
            }
            LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(categories) { value ->
                    // Each chip acts as a radio button; tapping the selected category does nothing.
                    EffectChip129(value, category == value, Role.RadioButton) {
                        if (category != value) {
                            callEffectsContent129Feedback(haptic)
                            if (masks.value) maskCategory.value = value else backgroundCategory.value = value
                        }
                    }
                }
            }
            LazyVerticalGrid(GridCells.Adaptive(76.dp), Modifier.height(300.dp)) {
                if (masks.value) {
                    items(CallEffectsCatalog129.masks.filter { it.category == category && it.id != "none" }, key = { it.id }) { mask ->
                        EffectTile129(mask.title, selection.maskId == mask.id, "call-effect-mask-${mask.id}",
                            CallEffectTileClick(selection, mask, { onMask(it.id) }, haptic)) {
                            Image(thumbnails.image(mask.id), mask.title, Modifier.clip(CircleShape), contentScale = ContentScale.Crop)
                        }
                    }
                } else {
                    items(CallEffectsCatalog129.backgrounds.filter { it.category == category }, key = { it.id }) { background ->
                        EffectTile129(
                            title = background.title,
                            selected = selection.backgroundId == background.id,
                            testTag = "call-effect-background-${background.id}",
                            // Marks the pinned background, never the "none" entry.
                            customIcon = background.id != "none" && background.id == pinnedBackgroundId,
                            onClick = {
                                if (selection.backgroundId != background.id) {
                                    callEffectsContent129Feedback(haptic)
                                    onBackground(background.id)
                                }
                            },
                            icon = { BackgroundThumbnail129(background) },
                        )
                    }
                }
            }
            Text(
                when (status) {
                    CallEffectStatus129.Off -> "Эффекты выключены"
                    CallEffectStatus129.Preparing -> "Готовим эффект…"
                    CallEffectStatus129.Active -> "Эффект включён"
                    CallEffectStatus129.Unavailable -> "Эффект недоступен на этом устройстве"
                },
                Modifier.padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(Modifier.padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val pinned = selection.backgroundId != "none" && selection.backgroundId == pinnedBackgroundId
                TextButton(onClick = if (pinned) onUnpin else onPin) {
                    Text(if (pinned) "Не сохранять фон" else "Сохранять фон для звонков")
                }
                TextButton(onClick = onClear) { Text("Убрать все эффекты", textAlign = TextAlign.Center) }
            }
        }
    }
}

/** One effect tile: its picture in a circle, its title below; [customIcon] marks the pinned background. */
@Composable
fun EffectTile129(
    title: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
    customIcon: Boolean = false,
    icon: @Composable () -> Unit,
) {
    Column(
        Modifier.padding(4.dp).clickable(role = Role.RadioButton, onClick = onClick).testTag(testTag)
            .semantics { contentDescription = title; this.selected = selected },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(64.dp).clip(CircleShape)
                .border(BorderStroke(if (selected) 3.dp else 1.dp, if (selected) CallColors.speaking else CallColors.quietLine), CircleShape),
            contentAlignment = Alignment.Center,
        ) { icon() }
        Text(
            (if (customIcon) "★ " else "") + title,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/** A category or tab chip. */
@Composable
fun EffectChip129(label: String, selected: Boolean, role: Role, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) CallColors.controlOn else CallColors.sheet)
            .clickable(role = role, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) CallColors.controlIconOnWhite else Color.White,
    )
}

/** A background's picture from its asset; "none", "blur" and a missing asset show a plain tile with a glyph. */
@Composable
fun BackgroundThumbnail129(background: CallBackground129) {
    val context = LocalContext.current
    val image: ImageBitmap? = remember(background.id) {
        background.assetPath?.let { path ->
            runCatching {
                context.assets.open(path).use { input ->
                    BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
                }
            }.getOrNull()
        }
    }
    if (image != null) {
        Image(image, background.title, Modifier.size(64.dp), contentScale = ContentScale.Crop)
    } else {
        Box(Modifier.size(64.dp).background(CallColors.tile), contentAlignment = Alignment.Center) {
            Text(if (background.id == "blur") "≈" else if (background.id == "none") "∅" else background.title.take(1), color = Color.White)
        }
    }
}
