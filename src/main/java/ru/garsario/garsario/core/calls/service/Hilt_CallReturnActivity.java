package ru.garsario.garsario.core.calls.service;

import ru.garsario.garsario.HiltComponentActivityBase;

/** Hilt's base for the {@link CallReturnActivity} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_CallReturnActivity extends HiltComponentActivityBase {
  @Override
  protected void inject(Object component) {
    ((CallReturnActivity_GeneratedInjector) component).injectCallReturnActivity((CallReturnActivity) this);
  }
}
