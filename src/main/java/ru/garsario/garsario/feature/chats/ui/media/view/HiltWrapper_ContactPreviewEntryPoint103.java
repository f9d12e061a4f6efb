/*
 * Exposes ContactPreviewEntryPoint103 through a Hilt wrapper interface that adds no members.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

public interface HiltWrapper_ContactPreviewEntryPoint103 extends ContactPreviewEntryPoint103 {
}
