package ru.garsario.garsario.feature.devices.data

/** A classified code from the scanner — either a genuine HEON pairing code or something foreign. */
sealed interface ScannedCode {
    /** A genuine `xion-link:` pairing code, carried as scanned after trimming. */
    data class Link(val qr: String) : ScannedCode

    /** Anything else (another app's QR, plain text, a URL). Carries no detail. */
    data object Foreign : ScannedCode
}
