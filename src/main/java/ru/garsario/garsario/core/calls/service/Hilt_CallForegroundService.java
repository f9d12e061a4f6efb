package ru.garsario.garsario.core.calls.service;

import android.app.Service;
import dagger.hilt.android.internal.managers.ServiceComponentManager;

/** Hilt's base for the {@link CallForegroundService} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_CallForegroundService extends Service {
  @Override
  public void onCreate() {
    ((CallForegroundService_GeneratedInjector) new ServiceComponentManager(this).generatedComponent()).injectCallForegroundService((CallForegroundService) this);
    super.onCreate();
  }
}
