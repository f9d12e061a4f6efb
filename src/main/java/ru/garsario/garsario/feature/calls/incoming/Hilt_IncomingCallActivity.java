package ru.garsario.garsario.feature.calls.incoming;

import ru.garsario.garsario.HiltComponentActivityBase;

/** Hilt's base for the {@link IncomingCallActivity} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_IncomingCallActivity extends HiltComponentActivityBase {
  @Override
  protected void inject(Object component) {
    ((IncomingCallActivity_GeneratedInjector) component).injectIncomingCallActivity((IncomingCallActivity) this);
  }
}
