/*
 * Names the two chat events that ChatSounds can play: an outgoing Sent and an incoming Received.
 */
package ru.garsario.garsario.core.sound

enum class ChatSound { Sent, Received }
