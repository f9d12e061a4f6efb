/*
 * Lists network banner kinds; NetBanner treats all but Restored as alarms.
 */
package ru.garsario.garsario.feature.calls.screen

enum class NetBannerKind { Mine, Mic, Restored }
