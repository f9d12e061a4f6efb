package ru.garsario.garsario.core.calls.engine

import java.time.Instant

import org.webrtc.VideoTrack

import ru.garsario.garsario.core.net.NetKind

/**
 * Снимок состояния движка звонка для UI.
 */
data class CallEngineState(
    val active: Boolean = false,
    val roomId: String? = null,
    /** Отображаемое название комнаты или собеседника. */
    val roomTitle: String? = null,
    val isVideo: Boolean = false,
    val direct: Boolean = false,
    val initiator: Boolean = false,
    val muted: Boolean = false,
    val cameraOff: Boolean = false,
    /** Есть ли локальное видео. */
    val hasLocalVideo: Boolean = false,
    /** Локальный видеотрек для показа на экране звонка. */
    val localVideoTrack: VideoTrack? = null,
    /** Активна ли фронтальная камера. */
    val localCameraFront: Boolean = true,
    /** Я сейчас говорю. */
    val localSpeaking: Boolean = false,
    val speakerOn: Boolean = false,
    val bluetoothOn: Boolean = false,
    val btAvailable: Boolean = false,
    /** Доступные аудио-устройства для пикера на экране звонка. */
    val audioDevices: List<CallAudioDevice> = emptyList(),
    val selectedAudioDevice: CallAudioDevice? = null,
    val needAudioDevicePicker: Boolean = false,
    val screenOpen: Boolean = false,
    /** Ошибка активного звонка. */
    val lastError: String? = null,
    /** Ошибка отправки приглашения. */
    val inviteError: String? = null,
    /** Открыт ли выбор участников для приглашения. */
    val pickPeers: Boolean = false,
    /** Фаза звонка; по умолчанию Reaching. */
    val phase: CallPhase = CallPhase.Reaching,
    /** Готовая строка фазы для показа. */
    val phaseText: String = "",
    /** Момент начала разговора. */
    val talkStartedAt: Instant? = null,
    /** Тип сети; null — не задан. */
    val netKind: NetKind? = null,
    /** Причина сетевых проблем. */
    val netTroubleCause: NetTroubleCause = NetTroubleCause.Unknown,
    /** Сервер подтвердил наш сигнал. */
    val serverAcked: Boolean = false,
    /** Сигнальный канал жив. */
    val signalingAlive: Boolean = false,
    /** Соединение с собеседником восстанавливается. */
    val peerRecovering: Boolean = false,
    /** Звонок на удержании с нашей стороны. */
    val onHold: Boolean = false,
    /** Собеседник поставил нас на удержание. */
    val heldByPeer: Boolean = false,
    /** Входящий вызов во время текущего звонка; null — нет. */
    val waitingCall: WaitingCall? = null,
    /** Удержанный вызов. */
    val heldCall: HeldCall? = null,
    /** Идёт действие над ожидающим вызовом. */
    val waitingActionBusy: Boolean = false,
    /** Ошибка действия над ожидающим вызовом. */
    val waitingActionError: String? = null,
    /** Идёт добавление ожидающего абонента в звонок. */
    val addingWaitingCaller: Boolean = false,
    /** Приглашённые участники. */
    val invited: List<InvitedPeer> = emptyList(),
    val peers: List<CallPeer> = emptyList(),
    /** Связь плохая. */
    val poorLink: Boolean = false,
    /** Уровень моего аудио. */
    val localLevel: Float = 0f,
    /** Мы демонстрируем экран. */
    val screenSharing: Boolean = false,
    /** Идёт включение или выключение демонстрации экрана. */
    val screenShareBusy: Boolean = false,
    /** Ошибка демонстрации экрана. */
    val screenShareError: String? = null,
    /** Можно ли модерировать звонок. */
    val canModerate: Boolean = false,
    /** Последняя ошибка модерации. */
    val moderationError: String? = null,
    /** Звонок — конференция. */
    val isConference: Boolean = false,
)
