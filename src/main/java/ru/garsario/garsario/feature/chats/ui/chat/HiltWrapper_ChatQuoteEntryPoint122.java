/*
 * Exposes ChatQuoteEntryPoint122 to Hilt through a wrapper interface that adds no members.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

public interface HiltWrapper_ChatQuoteEntryPoint122 extends ChatQuoteEntryPoint122 {}
