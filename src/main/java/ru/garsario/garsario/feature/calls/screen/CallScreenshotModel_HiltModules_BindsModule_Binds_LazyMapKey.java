package ru.garsario.garsario.feature.calls.screen;

/**
 * Holds the class name used as the lazy map key of the {@code @Binds} multi-binding.
 */
@SuppressWarnings("unused")
public final class CallScreenshotModel_HiltModules_BindsModule_Binds_LazyMapKey  {
  /**
   * Must stay the fully qualified name of CallScreenshotModel, because the lazy key is matched by
   * this string.
   */
  @SuppressWarnings("nullness")
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.calls.screen.CallScreenshotModel";

  // Keeps a typed reference to the keyed class.
  @SuppressWarnings({"unused", "nullness"})
  static CallScreenshotModel keepFieldType;
}
