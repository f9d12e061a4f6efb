package ru.garsario.garsario.feature.calls.incoming

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.garsario.garsario.MainActivity
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.ui.avatar.UserAvatarBadgeHost

/**
 * Экран входящего звонка.
 *
 * Показывается поверх экрана блокировки и включает экран. Принятый звонок
 * эта Activity закрывает и передаёт в [MainActivity].
 */
@AndroidEntryPoint
class IncomingCallActivity : Hilt_IncomingCallActivity() {

    @Inject lateinit var incoming: IncomingCalls
    @Inject lateinit var settings: LocalSettings
    @Inject lateinit var themes: ThemeController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Экран звонка тёмный при любой теме приложения и идёт до краёв.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        // «Назад» звонок не закрывает: решение только кнопками принять/отклонить.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = Unit
        })
        // On recreation (savedInstanceState != null) the same intent is handled again, but an
        // ACCEPT action is then skipped, so one notification tap never accepts twice.
        if (!handle(intent, isFirstLaunch = savedInstanceState == null)) {
            // Показывать нечего: это был приём из уведомления либо звонка уже нет.
            finish()
            return
        }

        // Звонок сняли - закрываем экран.
        lifecycleScope.launch {
            incoming.current.collect { call ->
                if (call == null) finish()
            }
        }

        setContent { Content() }
    }

    // Новый intent приходит в уже открытый экран; закрываемся, только если
    // показывать больше нечего.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent is a fresh user action, so an ACCEPT here is always carried out.
        val shown = handle(intent, isFirstLaunch = true)
        // A call already on screen keeps the window open even if this intent brings nothing to
        // show.
        if (!shown && incoming.current.value == null) finish()
    }

    override fun onStart() {
        super.onStart()
        incoming.screenShown()
    }

    // Сообщаем, остался ли экран устройства включённым и закрывается ли Activity.
    override fun onStop() {
        super.onStop()
        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager
        // Without a PowerManager the screen is reported as on.
        val screenOn = powerManager == null || powerManager.isInteractive
        // isFinishing tells a closing window apart from one only pushed to the background.
        incoming.screenHidden(screenOn, isFinishing)
    }

    /**
     * Показывает ли Activity звонок. false - закрыть окно.
     *
     * @param isFirstLaunch приём из уведомления выполняется только при этом значении.
     */
    private fun handle(intent: Intent?, isFirstLaunch: Boolean): Boolean {
        val call = IncomingCallIntents.read(intent)
        if (intent?.action == "ru.garsario.garsario.incoming.ACCEPT") {
            // «Принять» из уведомления: принимаем и открываем приложение, само окно не показываем.
            if (isFirstLaunch && call != null && incoming.accept(call)) openCallInApp()
            return false
        }
        call?.let { incoming.present(it) }
        // The result depends on the stored current call, not only on this intent, so an unreadable
        // intent can still keep an existing call shown.
        return incoming.current.value != null
    }

    private fun accept(call: IncomingCall) {
        if (incoming.accept(call)) openCallInApp()
        // The window closes whether or not accept succeeds.
        finish()
    }

    private fun openCallInApp() {
        try {
            val open = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(open)
        } catch (e: Exception) {
        }
    }

    /**
     * Показ поверх экрана блокировки: с API 27 методами Activity, раньше флагами окна.
     * Пока звонок открыт, экран не гаснет.
     */
    private fun showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Applies on every API level, unlike the lock-screen handling above.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Composable
    private fun Content() {
        val palette by themes.palette.collectAsStateWithLifecycle()
        val textScale by settings.textScale.collectAsStateWithLifecycle()
        val call by incoming.current.collectAsStateWithLifecycle()

        XionTheme(palette) {
            val baseDensity = LocalDensity.current
            CompositionLocalProvider(
                LocalDensity provides Density(baseDensity.density, fontScale = textScale.toFloat()),
            ) {
                UserAvatarBadgeHost {
                    val current = call ?: run {
                        // With no call, only the background is drawn until the collector in
                        // onCreate finishes the activity.
                        Box(Modifier.fillMaxSize().background(IncomingCallColors.background))
                        return@UserAvatarBadgeHost
                    }
                    // Keyed by roomId, so the avatar flow is rebuilt only when the room changes.
                    val avatar by remember(current.roomId) {
                        incoming.avatar115(current.roomId)
                    }.collectAsStateWithLifecycle(initialValue = null to null)

                    // callerId подставляется, только когда оба поля пары пусты.
                    IncomingCallScreen(
                        callerName = current.callerName,
                        video = current.video,
                        avatarUrl = avatar.first,
                        onAccept = { accept(current) },
                        onDecline = { incoming.decline(current) },
                        callerId = avatar.second ?: current.callerId.takeIf { avatar.first == null },
                    ) {
                    }
                }
            }
        }
    }
}
