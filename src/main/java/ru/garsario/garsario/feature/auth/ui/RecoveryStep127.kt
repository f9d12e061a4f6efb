/*
 * Three recovery stages, declared in the order Address, Code, Success, which fixes their ordinals.
 */
package ru.garsario.garsario.feature.auth.ui

enum class RecoveryStep127 { Address, Code, Success }
