package ru.garsario.garsario.feature.moderation.ui

import ru.garsario.garsario.feature.moderation.data.PendingContent
import ru.garsario.garsario.feature.moderation.data.PendingFamily

/** What's being rejected: one item, or a whole family. */
internal sealed interface RejectTarget {
  /**
   * Sealed, so a when over RejectTarget covers both cases without else.
   */
  data class OfContent(val item: PendingContent) : RejectTarget

  data class OfFamily(val family: PendingFamily) : RejectTarget
}
