/*
 * Holds fixed composable lambdas for a relatives screen, each made once with the object and
 * reused. They cover back and delete icons, and the title, body and two button labels of a delete
 * confirmation. The rest are lazy-list items that are either SectionTitle headings or 16 dp
 * vertical gaps. The headings name the spouse, parents, siblings and children groups. None of the
 * lambdas captures outside state, so every caller gets the same instance.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object `ComposableSingletons$RelativesTreeScreenKt` {
  internal val `lambda$-482643620`: @Composable () -> Unit = {
      Icon(
        imageVector = XionIcons.ArrowBack,
        contentDescription = "Назад",
      )
    }

  internal val `lambda$1633661643`: @Composable () -> Unit = { Text(text = "Удалить карточку?") }

  /**
   * The body warns that the card and its links will be removed. This lambda only shows the text
   * and deletes nothing itself.
   */
  internal val `lambda$1225638028`: @Composable () -> Unit = {
      Text(text = "Карточка и связи с ней будут удалены.")
    }

  internal val `lambda$-1399111932`: @Composable RowScope.() -> Unit = {
      Text(text = "Отмена")
    }

  internal val `lambda$-583064702`: @Composable RowScope.() -> Unit = {
      Text(text = "Удалить")
    }

  internal val `lambda$-1796507640`: @Composable LazyItemScope.() -> Unit = {
      SectionTitle(text = "Супруг(а)")
    }

  /**
   * This entry and three below draw the same 16 dp vertical Spacer, each as its own lambda object.
   */
  internal val `lambda$350058825`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(16.dp))
    }

  internal val `lambda$-1798342006`: @Composable LazyItemScope.() -> Unit = {
      SectionTitle(text = "Родители")
    }

    internal val `lambda$-1800176372`: @Composable LazyItemScope.() -> Unit = {
      SectionTitle(text = "Братья и сёстры")
    }

  internal val `lambda$348224459`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(16.dp))
    }

  internal val `lambda$344555727`: @Composable LazyItemScope.() -> Unit = {
      SectionTitle(text = "Дети")
    }

  internal val `lambda$-1802010738`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(16.dp))
    }

  internal val `lambda$-586596406`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(16.dp))
    }

  /**
   * This is a second back-arrow lambda, the same in content as the first one in this object.
   */
  internal val `lambda$-410906471`: @Composable () -> Unit = {
      Icon(
        imageVector = XionIcons.ArrowBack,
        contentDescription = "Назад",
      )
    }

  /**
   * The delete icon passes the description "Удалить", the same word as the dialog's confirm label.
   */
  internal val `lambda$1806082254`: @Composable () -> Unit = {
      Icon(
        imageVector = XionIcons.DeleteOutline,
        contentDescription = "Удалить",
      )
    }
}
