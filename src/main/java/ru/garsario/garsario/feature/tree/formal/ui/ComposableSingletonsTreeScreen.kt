/*
 * Holds fixed composable lambdas for the tree screen. These are the living-tree content, the add
 * action's icon and label, and an icon and label each for "Живое" and "Формальное". Storing each
 * one in a val on an object gives callers a single stable lambda instance across compositions.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.tree.ui.LivingTreeView
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Lambdas extracted from [TreeScreen].
 */
internal object `ComposableSingletons$TreeScreenKt` {
  /**
   * Receives a family id and a second String that it discards. It shows LivingTreeView for that
   * family, filling all available space.
   */
  val `lambda$-250329068`:
    @Composable
    (
      familyId: String,
      unused: String,
    ) -> Unit =
    {
      familyId: String,
        _: String,
        ->
      LivingTreeView(
        familyId = familyId,
        modifier = Modifier.Companion.fillMaxSize(),
      )
    }

  /**
   * The null contentDescription means the icon gives no spoken label of its own, so any meaning
   * for accessibility must come from accompanying text.
   */
  val `lambda$-1402414932`: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.personAddAlt1, contentDescription = null)
  }

  val `lambda$773501389`: @Composable () -> Unit = { Text(text = "Добавить") }

  /**
   * Both view-choice icons are fixed at 18 dp, while the add icon above sets no size.
   */
  val `lambda$-918931903`: @Composable () -> Unit = {
    Icon(
      modifier = Modifier.Companion.size(18.dp),
      imageVector = XionIcons.parkOutlined,
      contentDescription = null,
    )
  }

  val `lambda$-1954161`: @Composable () -> Unit = { Text(text = "Живое") }

  val `lambda$1761817194`: @Composable () -> Unit = {
    Icon(
      modifier = Modifier.Companion.size(18.dp),
      imageVector = XionIcons.accountTreeOutlined,
      contentDescription = null,
    )
  }

  val `lambda$-1785835720`: @Composable () -> Unit = {
    Text(text = "Формальное")
  }
}
