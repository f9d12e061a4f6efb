package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoRules
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.MotionStatusText
import ru.garsario.garsario.ui.net.LocalNetStatus
import ru.garsario.garsario.ui.net.netTitleText
import ru.garsario.garsario.ui.glassRim088

/*
 * Top bar of a chat: the back button, the title block with avatar and status text,
 * and the call and family buttons.
 */
@Composable
fun ChatTopBar(
    state: ChatUiState,
    menuOpen: Boolean,
    onMenu: (Boolean) -> Unit,
    onBack: () -> Unit,
    onTitle: () -> Unit,
    onFamilySettings: () -> Unit,
    onCall: (Boolean) -> Unit,
    onPin: () -> Unit,
    onMute: () -> Unit,
    onSearch: () -> Unit,
    onAddPeople: () -> Unit,
    onAvatar: () -> Unit = onTitle,
    onPickCallMembers: ((Boolean) -> Unit)? = null,
) {
    val title = state.info
    val broadcast = title.readOnly
    val tertiaryScheme = MaterialTheme.colorScheme
    // The bar is tall enough for the title line plus the status line.
    val density = LocalDensity.current
    val titleLineDp = with(density) { MaterialTheme.typography.titleMedium.lineHeight.toDp() }
    val subLineDp = with(density) { MaterialTheme.typography.labelLarge.lineHeight.toDp() }
    // With a 24sp title line and a 20sp status line at font scale 1, this gives 24 + 20 + 12 =
    // 56dp. At font scale 1.5 it gives 36 + 30 + 12 = 78dp. The 12dp matches the pill's 6dp top
    // and bottom padding, and the 56dp floor keeps small text from shrinking the bar.
    val barMinHeight = maxOf(56.dp, titleLineDp + maxOf(20.dp, subLineDp) + 12.dp)
    val pillShape = RoundedCornerShape(50)
    val scheme = tertiaryScheme
    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .windowInsetsPadding(
            WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
          )
          .padding(horizontal = 8.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The back button's size equals the bar height, so it is a circle as tall as the title pill.
      IconButton(
        onClick = onBack,
        modifier =
          Modifier
            .size(barMinHeight)
            .background(scheme.surface.copy(alpha = 0.8f), CircleShape)
            .glassRim088(CircleShape),
        glass = false,
      ) {
        Icon(XionIcons.ArrowBack, contentDescription = "Назад", tint = scheme.onSurface)
      }
      Row(
        modifier =
          Modifier
            .weight(1f)
            .height(barMinHeight)
            .background(scheme.surface.copy(alpha = 0.8f), pillShape)
            .glassRim088(pillShape)
            .clickable(
              onClickLabel =
                if (title.peerId != null) {
                  "О контакте"
                } else {
                  "О группе"
                },
              onClick = onTitle,
            )
            .semantics { contentDescription = "Открыть сведения о " + title.title }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        val titleTintScheme = scheme
        // This clickable sits inside the title pill's clickable, so a tap on the avatar goes to
        // onAvatar rather than onTitle. By default the two are the same handler.
        Box(
          modifier =
            Modifier
              .size(40.dp)
              .clickable(
                onClickLabel = "Фото профиля или статус",
                role = Role.Button,
                onClick = onAvatar,
              ),
        ) {
          UserAvatar(
            avatarUrl = title.avatarUrl,
            peerId = if (title.direct) title.peerId else null,
            name = title.title,
            size = 40.dp,
            emptyIcon = if (title.peerId != null) {
              null
            } else if (title.systemKey != null) {
              XionIcons.Tag
            } else {
              XionIcons.Group
            },
          )
        }
        Spacer(Modifier.width(6.dp))
        Column(
          modifier =
            Modifier
              .weight(1f)
              .fillMaxWidth(),
          horizontalAlignment = Alignment.Start,
        ) {
          // The title shrinks from the titleMedium size in 0.5sp steps, down to 9sp, before it is
          // cut off with an ellipsis.
          BasicText(
            text = title.title,
            maxLines = 1,
            softWrap = false,
            autoSize =
              TextAutoSize.StepBased(
                minFontSize = 9.sp,
                maxFontSize = MaterialTheme.typography.titleMedium.fontSize,
                stepSize = 0.5.sp,
              ),
            overflow = TextOverflow.Ellipsis,
            style =
              MaterialTheme.typography.titleMedium.copy(
                color = titleTintScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
              ),
            modifier = Modifier.fillMaxWidth(),
          )
          val typing = state.typing
          val netTitle = netTitleText(LocalNetStatus.current)
          // Priority order: a read-only chat always shows its fixed notice, network status hides
          // typing, and typing hides presence. Only then does the fallback by chat kind apply.
          val sub =
            when {
              broadcast -> "Официальные уведомления NORVEX"
              netTitle != null -> netTitle
              typing != null -> typing
              else -> state.presence ?: if (title.peerId != null) {
                "Нажмите, чтобы открыть сведения о контакте"
              } else if (title.systemKey != null || state.membersCount <= 0) {
                // System chats, and chats with a member count of zero or less, get a null status,
                // so no count is shown for them.
                null
              } else {
                ChatInfoRules.members.count(state.membersCount)
              }
            }
          MotionStatusText(
            text = sub,
            color =
              if (typing != null && netTitle == null) {
                scheme.primary
              } else {
                scheme.onSurfaceVariant
              },
            modifier = Modifier.fillMaxWidth(),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
          )
        }
      }
      // Voice and video call buttons share one glass pill. In a group the second
      // handler lets the user pick who to call; null leaves plain calls.
      if (title.canCall) {
        // Long-press to pick members is offered only when a picker is supplied and the chat allows
        // group calls. Otherwise each button handles a plain tap only.
        val pickCallMembers = if (onPickCallMembers != null && title.canGroupCall) onPickCallMembers else null
        val chatTintScheme = scheme
        Row(
          modifier =
            Modifier
              .background(chatTintScheme.surface.copy(alpha = 0.8f), pillShape)
              .glassRim088(pillShape),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // false comes first, so the voice button always sits before the video button.
          listOf(false, true).forEach { video ->
            ChatHeaderCallButton(
              video = video,
              modifier = Modifier.width(48.dp).height(barMinHeight),
              onClick = { onCall(video) },
              onLongClick = if (pickCallMembers == null) null else ({ pickCallMembers(video) }),
            )
          }
        }
      }
      // The settings button appears only in a family hub chat.
      if (title.isFamilyHub) {
        IconButton(
          onClick = onFamilySettings,
          modifier = Modifier.size(barMinHeight),
        ) {
          Icon(XionIcons.Crown, contentDescription = "Настройки", tint = MaterialTheme.colorScheme.onSurface)
        }
      }
    }
}
