/*
 * Declares the Hilt entry method that fills a VoicePlaybackService's fields.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice;

public interface VoicePlaybackService_GeneratedInjector {
  void injectVoicePlaybackService(VoicePlaybackService voicePlaybackService);
}
