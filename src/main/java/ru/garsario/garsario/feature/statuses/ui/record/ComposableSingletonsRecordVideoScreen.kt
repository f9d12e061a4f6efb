/*
 * Holds the fixed text and icon content blocks for the record-video screen, each stored once as a
 * property. None of them read state or take parameters. The ones typed RowScope are for slots
 * whose content runs in a row.
 */
package ru.garsario.garsario.feature.statuses.ui.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.statuses.ui.OnDark
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * No lambda here captures a value, so each is built once when the object initializes and keeps the
 * same instance across recompositions.
 */
internal object ComposableSingletonsRecordVideoScreen {
    val lambda867318862: @Composable () -> Unit = {
        Text("Запись остановилась")
    }

    val lambda529047030: @Composable () -> Unit = {
        Text("То, что уже сняли, не сохранится.")
    }

    val lambda580687985: @Composable () -> Unit = {
        Text("Нужен доступ к камере")
    }

    val lambda1442992146: @Composable () -> Unit = {
        Text("Чтобы снять ролик, разрешите приложению камеру и микрофон в настройках телефона.")
    }

    /**
     * The tint is set to OnDark.icon here, while the camera-switch icon below sets no tint and
     * takes whatever content color its slot provides.
     */
    val lambda174403338: @Composable () -> Unit = {
        Icon(XionIcons.close, "Закрыть", Modifier.size(28.dp), tint = OnDark.icon)
    }

    val lambda1551214655: @Composable () -> Unit = {
        Icon(XionIcons.cameraswitchOutlined, "Сменить камеру", Modifier.size(26.dp))
    }

    /**
     * This is the same close glyph as above, but its content description says closing discards the
     * footage, so screen readers announce the difference.
     */
    val lambda1123595296: @Composable () -> Unit = {
        Icon(XionIcons.close, "Закрыть без сохранения", Modifier.size(28.dp), tint = OnDark.icon)
    }

    val lambda243911127: @Composable () -> Unit = {
        Text("Прервать запись?")
    }

    val lambda1616908324: @Composable RowScope.() -> Unit = {
        Text("Оставить")
    }

    val lambda1223746869: @Composable RowScope.() -> Unit = {
        Text("Переснять")
    }

    /**
     * The message says leaving the app interrupted the shoot and asks whether to keep what was
     * filmed.
     */
    val lambda5014701: @Composable () -> Unit = {
        Text("Вы вышли из приложения, и съёмка прервалась. Оставить то, что уже сняли?")
    }

    val lambda168901477: @Composable RowScope.() -> Unit = {
        Text("Открыть настройки")
    }

    val lambda224259978: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }

    val lambda1962270713: @Composable RowScope.() -> Unit = {
        Text("Попробовать снова")
    }

    /**
     * This is the open-settings label again, but recoloured with OnDark.secondary.
     */
    val lambda1461578991: @Composable RowScope.() -> Unit = {
        Text("Открыть настройки", color = OnDark.secondary)
    }

    /**
     * Icon and label are both forced to white, and an 8 dp spacer separates them.
     */
    val lambda1554704321: @Composable RowScope.() -> Unit = {
        Icon(
            XionIcons.replay,
            null,
            tint = Color.White,
        )
        Spacer(Modifier.width(8.dp))
        Text("Переснять", color = Color.White)
    }

    /**
     * No colors are set here, so icon and label inherit the enclosing content color.
     */
    val lambda1278569772: @Composable RowScope.() -> Unit = {
        Icon(XionIcons.check, null)
        Spacer(Modifier.width(8.dp))
        Text("Дальше")
    }

    val lambda282682579: @Composable RowScope.() -> Unit = {
        Text("Прервать")
    }

    val lambda1856274306: @Composable RowScope.() -> Unit = {
        Text("Продолжить съёмку")
    }
}
