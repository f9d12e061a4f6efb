package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.Color

import ru.garsario.garsario.core.theme.accessibleTone

/** The call screen's own fixed palette. */
internal object CallColors {
  val Background = Color(0xFF15131C)
  /**
   * NAME_PALETTE is toned against this color, so changing it shifts every name-tag tone.
   */
  val Tile = Color(0xFF262330)
  /** Secondary text on the dark call background. */
  val TextSecondary = Color.White.copy(alpha = .7f)
  val ErrorText = Color(0xFFFFB4A4)
  /** Speaking-ring tint. */
  val Speaking = Color(0xFF5BD675)
  /** Avatar accent, toned for contrast against white. */
  val Avatar = Color(0xFF9F8FD6).accessibleTone(Color.White)
  /** Avatar fallback for a pending participant, dimmer than [Avatar]. */
  val PendingAvatar = Color(0xFF6D6386)
  /**
   * The same hue as Avatar before toning, left raw.
   */
  val Halo = Color(0xFF9F8FD6)
  val PendingProblem = Color(0xFFE5934B)
  /** Muted-state badge. */
  val MutedBadge = Color(0xCCD03A3A)
  /** Translucent scrim behind a participant label. */
  val LabelScrim = Color(0x8A000000)
  /** Server-event banners: alarm and ok. */
  val BannerAlarm = Color(0xF2B3261E)
  val BannerOk = Color(0xF21E6B34)
  /** Background of the waiting card. */
  val WaitingCard = Color(0xF22A2740)
  /**
   * Shares Speaking, so recoloring that also recolors this icon.
   */
  val WaitingIcon = Speaking
  /** Answer button, toned for contrast against white. */
  val Answer = Color(0xFF2E8B4A).accessibleTone(Color.White)
  /**
   * The opaque form of BannerAlarm's red.
   */
  val Decline = Color(0xFFB3261E)
  /** The inactive state of an on/off control. */
  val ControlOff = Color(0xFF0B0A0F)
  /** Control panel background. */
  val Panel = Color(0xFF2A2831)
  /** The same panel, translucent, over live video. */
  val PanelOverVideo = Color(0xB32A2831)
  /** Header button backdrop. */
  val HeaderButton = Color(0x66000000)
  /** Shade behind the header. */
  val HeaderShade = Color(0xB3000000)
  /** Hold banner background. */
  val HoldBanner = Color(0xF23A2A12)
  val HoldBannerBorder = Color(0xFF8A6A2E)
  /** Text on the hold banner. */
  val HoldText = Color(0xFFFFD58A)
  /** Sheet panel background. */
  val Sheet = Color(0xFF221F2B)
  /** A faint hairline. */
  val QuietLine = Color(0x73FFFFFF)
  /** Fill of a control that is on. */
  val ControlOn = Color.White
  /** Icon on a [ControlOn] control. */
  val ControlIconOnWhite = Color(0xDD000000)
  val Bluetooth = Color(0xFF448AFF)
  val HangUp = Color(0xFFF44336)
  val ReturnButton = Color(0xFF1F8A4C)
  val ReturnButtonHold = Color(0xFFC25E0C)
}
