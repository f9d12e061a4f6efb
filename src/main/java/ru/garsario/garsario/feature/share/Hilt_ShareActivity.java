package ru.garsario.garsario.feature.share;

import ru.garsario.garsario.HiltComponentActivityBase;

/** Hilt's base for the {@link ShareActivity} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_ShareActivity extends HiltComponentActivityBase {
  @Override
  protected void inject(Object component) {
    ((ShareActivity_GeneratedInjector) component).injectShareActivity((ShareActivity) this);
  }
}
