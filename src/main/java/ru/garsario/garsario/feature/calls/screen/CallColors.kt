package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.Color

import ru.garsario.garsario.core.theme.accessibleTone

/** The call screen's own fixed palette. */
internal object CallColors {
  val background = Color(0xFF15131C)
  /**
   * NAME_PALETTE is toned against this color, so changing it shifts every name-tag tone.
   */
  val tile = Color(0xFF262330)
  /** Secondary text on the dark call background. */
  val textSecondary = Color.White.copy(alpha = .7f)
  val errorText = Color(0xFFFFB4A4)
  /** speaking-ring tint. */
  val speaking = Color(0xFF5BD675)
  /** avatar accent, toned for contrast against white. */
  val avatar = accessibleTone(Color(0xFF9F8FD6), Color.White)
  /** avatar fallback for a pending participant, dimmer than [avatar]. */
  val pendingAvatar = Color(0xFF6D6386)
  /**
   * The same hue as avatar before toning, left raw.
   */
  val halo = Color(0xFF9F8FD6)
  val pendingProblem = Color(0xFFE5934B)
  /** Muted-state badge. */
  val mutedBadge = Color(0xCCD03A3A)
  /** Translucent scrim behind a participant label. */
  val labelScrim = Color(0x8A000000)
  /** Server-event banners: alarm and ok. */
  val bannerAlarm = Color(0xF2B3261E)
  val bannerOk = Color(0xF21E6B34)
  /** background of the waiting card. */
  val waitingCard = Color(0xF22A2740)
  /**
   * Shares speaking, so recoloring that also recolors this icon.
   */
  val waitingIcon = speaking
  /** answer button, toned for contrast against white. */
  val answer = accessibleTone(Color(0xFF2E8B4A), Color.White)
  /**
   * The opaque form of bannerAlarm's red.
   */
  val decline = Color(0xFFB3261E)
  /** The inactive state of an on/off control. */
  val controlOff = Color(0xFF0B0A0F)
  /** Control panel background. */
  val panel = Color(0xFF2A2831)
  /** The same panel, translucent, over live video. */
  val panelOverVideo = Color(0xB32A2831)
  /** Header button backdrop. */
  val headerButton = Color(0x66000000)
  /** Shade behind the header. */
  val headerShade = Color(0xB3000000)
  /** Hold banner background. */
  val holdBanner = Color(0xF23A2A12)
  val holdBannerBorder = Color(0xFF8A6A2E)
  /** Text on the hold banner. */
  val holdText = Color(0xFFFFD58A)
  /** sheet panel background. */
  val sheet = Color(0xFF221F2B)
  /** A faint hairline. */
  val quietLine = Color(0x73FFFFFF)
  /** Fill of a control that is on. */
  val controlOn = Color.White
  /** Icon on a [controlOn] control. */
  val controlIconOnWhite = Color(0xDD000000)
  val bluetooth = Color(0xFF448AFF)
  val hangUp = Color(0xFFF44336)
  val returnButton = Color(0xFF1F8A4C)
  val returnButtonHold = Color(0xFFC25E0C)
}
