package ru.garsario.garsario.feature.chats.ui.media.attach

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/** Opens one document of the given types that is stored on the device, for the GIF picker. */
internal class LocalGifDocument116 : ActivityResultContracts.OpenDocument() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(Intent.EXTRA_LOCAL_ONLY, true)
}
