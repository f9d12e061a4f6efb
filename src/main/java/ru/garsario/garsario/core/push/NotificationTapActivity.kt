package ru.garsario.garsario.core.push

import android.content.Intent
import android.os.Build
import android.os.Bundle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.garsario.garsario.MainActivity

// Промежуточный экран: передаёт тап по уведомлению в PushTaps, открывает
// главный экран и сразу закрывается.
@AndroidEntryPoint
internal class NotificationTapActivity : Hilt_NotificationTapActivity() {

    @Inject lateinit var taps: PushTaps

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so a recreated activity does not deliver the same tap twice.
        if (savedInstanceState == null) taps.handle(intent)
        // MainActivity opens whether or not the tap was handled.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
        // Called right after finish so the closing transition is suppressed.
        noAnimation()
    }

    // Закрытие без анимации; на API 34+ через overrideActivityTransition.
    private fun noAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
    }
}
