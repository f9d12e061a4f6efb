/*
 * Computes the attachment panel's grid size, drag limits, drag outcome, media selection, scroll
 * claiming and outside taps, all as stateless functions. During a drag, attachmentDragTravel121
 * bounds the travel, attachmentDragHeight121 turns it into a panel height, and
 * attachmentDragTarget121 picks where the panel settles.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

/**
 * The collapsed height fits two and a half cell rows.
 */
const val ATTACHMENT_VISIBLE_ROWS121 = 2.5f

internal fun attachmentGeometry121(
    width: Int,
    viewport: Int,
    header: Int,
    footer: Int,
    minimumCell: Int,
    gap: Int,
): AttachmentGeometry121 {
    val safeWidth = width.coerceAtLeast(1)
    val safeViewport = viewport.coerceAtLeast(0)
    val safeGap = gap.coerceIn(0, (safeWidth - 1).coerceAtLeast(0))
    // Counts how many minimum-size cells plus gaps fit; for example, width 1000, minimum 300 and
    // gap 10 give 1010 / 310 = 3.
    val columns = ((safeWidth + safeGap) / (minimumCell.coerceAtLeast(1) + safeGap)).coerceAtLeast(1)
    // Splits the width left after the gaps evenly; continuing the example, (1000 - 20) / 3 = 326.
    val cellWidth = ((safeWidth - safeGap * (columns - 1)) / columns).coerceAtLeast(1)
    val chromeHeight = (header + footer).coerceAtLeast(0).coerceAtMost(safeViewport)
    // Adds chrome, 2.5 square rows and two gaps, capped at the viewport; a 326 cell gives 815 + 20
    // = 835 plus chrome.
    val collapsed = (chromeHeight + (cellWidth * ATTACHMENT_VISIBLE_ROWS121 + safeGap * 2).toInt())
        .coerceAtMost(safeViewport)
    return AttachmentGeometry121(columns, cellWidth, cellWidth, collapsed, safeViewport)
}

internal fun attachmentDragHeight121(anchor: Float, travel: Float, viewport: Float): Float =
    (anchor - travel).coerceIn(0f, viewport.coerceAtLeast(0f))

internal fun attachmentDragTravel121(
    anchor: Float,
    viewport: Float,
    expanded: Boolean,
    travel: Float,
    threshold: Float,
): Float {
    // Negative travel grows the panel; a collapsed panel may go up to the viewport height, or at
    // least the threshold, but an expanded one cannot rise.
    val minimum = if (expanded) 0f else minOf(anchor - viewport, -threshold)
    return travel.coerceIn(minimum, anchor)
}

internal fun attachmentDragTarget121(
    expanded: Boolean,
    travel: Float,
    height: Float,
    collapsedHeight: Float,
    threshold: Float,
    velocity: Float = 0f,
    flingThreshold: Float = Float.POSITIVE_INFINITY,
): AttachmentDragTarget121 = when {
    // Checked first, so a downward drag that leaves the panel more than the threshold below
    // collapsed height dismisses it even when expanded.
    travel > 0f && height < collapsedHeight - threshold -> AttachmentDragTarget121.Dismissed
    // flingThreshold defaults to infinity, so velocity counts only when a caller passes it.
    travel <= -threshold ||
        travel < 0f && velocity <= -flingThreshold -> AttachmentDragTarget121.Expanded
    // A long enough downward drag or fling drops one level: expanded collapses and collapsed
    // dismisses.
    travel >= threshold ||
        travel > 0f && velocity >= flingThreshold ->
        if (expanded) AttachmentDragTarget121.Collapsed else AttachmentDragTarget121.Dismissed
    // Short moves return to the starting state.
    expanded -> AttachmentDragTarget121.Expanded
    else -> AttachmentDragTarget121.Collapsed
}

internal fun toggleAttachmentSelection103(
    selection: List<LibraryMedia>,
    media: LibraryMedia,
): List<LibraryMedia> {
    // Picking media that is already selected removes it, matched by uri.
    if (selection.any { it.uri == media.uri }) return selection.filterNot { it.uri == media.uri }
    // A video replaces everything, and a photo drops any video, so a selection holds only photos
    // or a single video.
    return if (media.video) listOf(media) else selection.filterNot(LibraryMedia::video) + media
}

// Upward scroll is taken until the panel reaches full height; downward scroll only at the list top.
internal fun attachmentConsumesScroll121(
    deltaY: Float,
    atTop: Boolean,
    atFullHeight: Boolean,
    dragging: Boolean,
): Boolean {
    if (deltaY == 0f) return false
    // Once a drag is under way, the panel takes every scroll step.
    if (dragging) return true
    return if (deltaY < 0f) !atFullHeight else atTop
}

internal fun attachmentOutsideTap121(
    startOutside: Boolean,
    endOutside: Boolean,
    maxTravel: Float,
    touchSlop: Float,
    singlePointer: Boolean,
): Boolean = startOutside && endOutside && singlePointer && maxTravel <= touchSlop
