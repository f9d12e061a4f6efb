/*
 * Holds reusable composable lambdas for the calls log screen: a title text, a network-aware title,
 * a back icon, two button labels, an empty-state body and a loading row. Each lambda is wrapped by
 * composableLambdaInstance with a fixed key and is invoked with a Composer and a changed bitmask.
 * When the mask shows nothing changed and the composer may skip, skipToGroupEnd keeps the earlier
 * output instead of running the body again. The title lambda nests the plain text lambda inside
 * NetAwareTitle.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.net.NetAwareTitle

// Shared composable lambdas used by the calls log screen.
internal object `ComposableSingletons$CallsLogScreenKt` {
  internal var `lambda$_658518563`: @Composable () -> Unit = composableLambdaInstance(-658518563, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0b0011 != 2, changed and 1)) {
      Text("Звонки")
    } else {
      composer.skipToGroupEnd()
    }
  } as @Composable () -> Unit
    /**
     * The setter is private, so only this object can replace the lambda; callers can only read it.
     */
    private set

  internal var `lambda$801799942`: @Composable () -> Unit = composableLambdaInstance(801799942, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0b0011 != 2, changed and 1)) {
      // Passes the text lambda above as content, so the title is that text shown inside
      // NetAwareTitle.
      NetAwareTitle(content = `lambda$_658518563`)
    } else {
      composer.skipToGroupEnd()
    }
  } as @Composable () -> Unit
    private set

  internal var `lambda$_130862869`: @Composable () -> Unit = composableLambdaInstance(-130862869, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0b0011 != 2, changed and 1)) {
      Icon(XionIcons.ArrowBack, "Назад")
    } else {
      composer.skipToGroupEnd()
    }
  } as @Composable () -> Unit
    private set

  internal var `lambda$1614157082`: @Composable RowScope.() -> Unit = composableLambdaInstance(1614157082, false) { _: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      Text("Отмена", style = MaterialTheme.typography.titleMedium)
    } else {
      composer.skipToGroupEnd()
    }
  } as @Composable RowScope.() -> Unit
    private set

  internal var `lambda$1873193524`: @Composable RowScope.() -> Unit = composableLambdaInstance(1873193524, false) { _: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      Text("Повторить", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    } else {
      composer.skipToGroupEnd()
    }
  } as @Composable RowScope.() -> Unit
    private set

  internal var `lambda$_1006339057`: @Composable BoxScope.() -> Unit = composableLambdaInstance(-1006339057, false) { _: BoxScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
      ) {
        // The fixed 80 dp gap pushes the message down from the top, because the column is arranged
        // from Top.
        Spacer(Modifier.height(80.dp))
        // The empty state passes an icon, a heading and an explanation to Message, with showAction
        // set to false.
        Message(XionIcons.PhoneDisabled, "Звонков пока не было", "Здесь появятся вызовы — кому звонили вы и кто звонил вам.", showAction = false)
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as @Composable BoxScope.() -> Unit
    private set

  internal var `lambda$538568853`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(538568853, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      // The row fills the width, adds 24 dp above and below, and centers the spinner, so it can
      // serve as a loading item in a lazy list.
      Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as @Composable LazyItemScope.() -> Unit
    private set
}
