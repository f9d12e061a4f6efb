package ru.garsario.garsario.core.push;

import ru.garsario.garsario.HiltComponentActivityBase;

/** Hilt's base for the {@link NotificationTapActivity} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_NotificationTapActivity extends HiltComponentActivityBase {
  @Override
  protected void inject(Object component) {
    ((NotificationTapActivity_GeneratedInjector) component).injectNotificationTapActivity((NotificationTapActivity) this);
  }
}
