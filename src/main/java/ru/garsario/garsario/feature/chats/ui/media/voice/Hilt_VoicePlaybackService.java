package ru.garsario.garsario.feature.chats.ui.media.voice;

import androidx.media3.session.MediaSessionService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;

/** Hilt's base for the {@link VoicePlaybackService} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_VoicePlaybackService extends MediaSessionService {
  @Override
  public void onCreate() {
    ((VoicePlaybackService_GeneratedInjector) new ServiceComponentManager(this).generatedComponent()).injectVoicePlaybackService((VoicePlaybackService) this);
    super.onCreate();
  }
}
