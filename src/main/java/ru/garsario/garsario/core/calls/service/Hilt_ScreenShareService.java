package ru.garsario.garsario.core.calls.service;

import android.app.Service;
import dagger.hilt.android.internal.managers.ServiceComponentManager;

/** Hilt's base for the {@link ScreenShareService} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_ScreenShareService extends Service {
  @Override
  public void onCreate() {
    ((ScreenShareService_GeneratedInjector) new ServiceComponentManager(this).generatedComponent()).injectScreenShareService((ScreenShareService) this);
    super.onCreate();
  }
}
