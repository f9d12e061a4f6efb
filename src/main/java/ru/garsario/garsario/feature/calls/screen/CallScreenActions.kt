package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.InvitedPeer

/**
 * Все действия call-экрана одним набором лямбд. Дефолты — no-op, кроме [onShareTouches],
 * который по умолчанию null.
 */
class CallScreenActions(
    /** Свернуть звонок. */
    val minimize: () -> Unit = {},
    /** Открыть приглашение собеседников. */
    val invite: () -> Unit = {},
    /** Открыть/закрыть диаграмму группы. */
    val toggleDiagram: () -> Unit = {},
    /** Закрыть диаграмму. */
    val closeDiagram: () -> Unit = {},
    /** Закрепить собеседника на полный экран. */
    val focus: (String) -> Unit = {},
    /** Убрать закрепление. */
    val unfocus: () -> Unit = {},
    /** Открыть меню собеседника. */
    val openParticipant: (String) -> Unit = {},
    /** Закрыть меню собеседника. */
    val closeParticipant: () -> Unit = {},
    /** Переключить камеру. */
    val switchCamera: () -> Unit = {},
    /** Переотправить приглашение участнику. */
    val reinvite: (InvitedPeer) -> Unit = {},
    /** Включить/выключить микрофон. */
    val toggleMute: () -> Unit = {},
    /** Нажатие на кнопку звука. */
    val onSound: () -> Unit = {},
    /** Открыть выбор вывода звука. */
    val openAudioPicker: () -> Unit = {},
    /** Закрыть выбор вывода звука. */
    val closeAudioPicker: () -> Unit = {},
    /** Выбрать вывод звука. */
    val chooseAudio: (CallAudioDevice) -> Unit = {},
    /** Включить/выключить камеру. */
    val onCamera: () -> Unit = {},
    /** Демонстрация экрана. */
    val onShare: () -> Unit = {},
    /** Управление касаниями при демонстрации экрана; null, когда оно недоступно. */
    val onShareTouches: (() -> Unit)? = null,
    /** Поставить/снять удержание. */
    val toggleHold: () -> Unit = {},
    /** Завершить свой вызов. */
    val leave: () -> Unit = {},
    /** Принять ждущий вызов. */
    val acceptWaiting: () -> Unit = {},
    /** Добавить ждущий вызов. */
    val addWaiting: () -> Unit = {},
    /** Поменять местами текущий и удержанный вызов. */
    val swapHeld: () -> Unit = {},
    /** Отклонить ждущий вызов. */
    val declineWaiting: () -> Unit = {},
    /** Раскрыть/свернуть «ещё». */
    val setMore: (Boolean) -> Unit = {},
    /** Открыть эффекты. */
    val openEffects: () -> Unit = {},
    /** Закрыть выбор эффектов. */
    val closeEffects: () -> Unit = {},
    /** Выбрать фон. */
    val selectBackground: (String) -> Unit = {},
    /** Выбрать маску. */
    val selectMask: (String) -> Unit = {},
    /** Сбросить эффекты. */
    val clearEffects: () -> Unit = {},
    /** Закрепить фон. */
    val pinBackground: () -> Unit = {},
    /** Открепить фон. */
    val unpinBackground: () -> Unit = {},
    /** Скрыть уведомление о собеседнике. */
    val dismissPeerNotice: () -> Unit = {},
    /** Открыть чат. */
    val openChat: (ChatRoute) -> Unit = {},
    /** Написать собеседнику из его плитки. */
    val writeTo: (CallTile) -> Unit = {},
    /** Открыть профиль собеседника. */
    val openProfile: (String) -> Unit = {},
    /** Выключить микрофон участнику. */
    val muteParticipant: (String) -> Unit = {},
    /** Исключить участника. */
    val kickParticipant: (String) -> Unit = {},
)
