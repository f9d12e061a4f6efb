package ru.garsario.garsario;

/** Hilt's base for the {@link MainActivity} entry point, written by hand (Hilt's Gradle transform is not used). */
public abstract class Hilt_MainActivity extends HiltComponentActivityBase {
  @Override
  protected void inject(Object component) {
    ((MainActivity_GeneratedInjector) component).injectMainActivity((MainActivity) this);
  }
}
