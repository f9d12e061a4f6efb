package ru.garsario.garsario.core.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;

/** Hilt's base for the {@link XionMessagingService} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_XionMessagingService extends FirebaseMessagingService {
  @Override
  public void onCreate() {
    ((XionMessagingService_GeneratedInjector) new ServiceComponentManager(this).generatedComponent()).injectXionMessagingService((XionMessagingService) this);
    super.onCreate();
  }
}
