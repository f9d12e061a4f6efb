package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.chats.data.Attachment

/** Вложение, готовое к отправке ([ShareMedia.prepare]). */
typealias PreparedItem = Attachment
