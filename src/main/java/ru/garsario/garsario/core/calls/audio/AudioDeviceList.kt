package ru.garsario.garsario.core.calls.audio

import ru.garsario.garsario.core.calls.engine.CallAudioDevice

/**
 * Чистые функции нормализации вывода аудио-устройств звонка.
 *
 * НЕ зависит от Android framework (android.*) — только от engine-контрактов.
 * Типизация строится ТОЛЬКО из AudioDeviceInfo.type (contractType).
 */
object AudioDeviceList {

    const val TYPE_RECEIVER = "receiver"
    const val TYPE_SPEAKER = "speaker"
    const val TYPE_WIRED = "wired"
    const val TYPE_BLUETOOTH = "bluetooth"

    const val ID_RECEIVER = "receiver"
    const val ID_SPEAKER = "speaker"
    const val ID_WIRED_LEGACY = "wired"
    const val ID_BLUETOOTH_LEGACY = "bluetooth"

    const val NAME_RECEIVER = "Телефон"
    const val NAME_SPEAKER = "Динамик"
    const val NAME_WIRED = "Проводные наушники"
    const val NAME_BLUETOOTH = "Bluetooth-гарнитура"
    const val NAME_HEARING_AID = "Слуховой аппарат"

    /** Rank для стабильной сортировки (Receiver → Speaker → Wired → остальные). */
    fun typeRank(type: String): Int = when (type) {
        TYPE_RECEIVER -> 0
        TYPE_SPEAKER -> 1
        TYPE_WIRED -> 2
        else -> 3
    }

    /**
     * Маппинг AudioDeviceInfo.type → контрактный тип (Int → String?), без Android AudioDeviceInfo.
     * Константы AudioDeviceInfo: 1=BUILTIN_RECEIVER, 2=BUILTIN_SPEAKER, 3=WIRED_HEADSET,
     * 4=WIRED_HEADPHONES, 8=BLUETOOTH_A2DP, 7=BLUETOOTH_SCO,
     * 11=USB_DEVICE, 22=USB_HEADSET, 23=HEARING_AID, 26=BLE_HEADSET, 27=BLE_SPEAKER.
     */
    fun contractType(type: Int): String? = when (type) {
        1 -> TYPE_RECEIVER
        2 -> TYPE_SPEAKER
        3, 4, 11, 22 -> TYPE_WIRED    // WIRED_HEADSET / WIRED_HEADPHONES / USB_DEVICE / USB_HEADSET
        7, 8, 23, 26, 27 -> TYPE_BLUETOOTH  // SCO / A2DP / HEARING_AID / BLE_HEADSET / BLE_SPEAKER
        else -> null
    }

    /**
     * Unknown types map to null, so they are neither Bluetooth nor wired.
     */
    fun isBluetoothType(type: Int): Boolean = contractType(type) == TYPE_BLUETOOTH

    fun isWiredType(type: Int): Boolean = contractType(type) == TYPE_WIRED

    /** Имя BT-устройства: productName → Слуховой аппарат / Bluetooth-гарнитура. */
    fun bluetoothName(productName: String?, hearingAid: Boolean, phoneNames: List<String>): String {
        val fallback = if (hearingAid) NAME_HEARING_AID else NAME_BLUETOOTH
        // A whitespace-only productName trims to empty and falls back too.
        val named = productName?.trim()
        return when {
            // Нет productName или он пустой.
            named.isNullOrEmpty() -> fallback
            // product совпал с именем телефона — не отображаем его.
            phoneNames.any { it.isNotEmpty() && named.equals(it, ignoreCase = true) } -> fallback
            else -> named
        }
    }

    /** Legacy fallback: выбранный тип из флагов AudioManager. */
    fun legacySelectedType(scoOn: Boolean, btPresent: Boolean, speakerOn: Boolean, wiredOn: Boolean): String = when {
        // SCO counts only with a Bluetooth device present. Precedence is Bluetooth, speaker,
        // wired, then receiver.
        scoOn && btPresent -> TYPE_BLUETOOTH
        speakerOn -> TYPE_SPEAKER
        wiredOn -> TYPE_WIRED
        else -> TYPE_RECEIVER
    }

    /** Сборка итогового списка: rank → ensureSelected → numberSameNames. */
    fun finish(devs: List<OutDev>): List<CallAudioDevice> {
        // sortedBy is stable, so devices of equal rank keep their input order. The later steps
        // mutate these same OutDev objects, so numbering follows rank order.
        val ordered = devs.sortedBy { typeRank(it.type) }
        ensureSelected(ordered)
        numberSameNames(ordered)
        return ordered.map { CallAudioDevice(it.id, it.name, it.type, it.selected) }
    }

    /** Если ни одно устройство не выбрано — выбирается Wired→Receiver→first. */
    fun ensureSelected(devs: List<OutDev>) {
        // Does nothing on an empty list. If one or more devices are already selected, the
        // selection is left as it is.
        if (devs.isEmpty() || devs.any { it.selected }) return
        (devs.firstOrNull { it.type == TYPE_WIRED }
            ?: devs.firstOrNull { it.type == TYPE_RECEIVER }
            ?: devs.first()).selected = true
    }

    /** Дедуп одинаковых имён: «Телефон», «Телефон 2». */
    fun numberSameNames(devs: List<OutDev>) {
        val counts = HashMap<String, Int>()
        for (d in devs) {
            // Counts by the original name: "Телефон", "Телефон", "Телефон" becomes "Телефон",
            // "Телефон 2", "Телефон 3".
            val n = (counts[d.name] ?: 0) + 1
            counts[d.name] = n
            if (n > 1) d.name = "${d.name} $n"
        }
    }
}
