package ru.garsario.garsario.feature.calls.screen.invite;

/**
 * Holds the class name used as the lazy map key of the {@code @Provides} multi-binding.
 */
@SuppressWarnings("unused")
public final class InviteViewModel_HiltModules_KeyModule_Provide_LazyMapKey  {
  /**
   * The key is a name rather than a class literal, so it must stay InviteViewModel's fully
   * qualified name.
   */
  @SuppressWarnings("nullness")
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.calls.screen.invite.InviteViewModel";

  // Keeps a typed reference to the keyed class.
  @SuppressWarnings({"unused", "nullness"})
  static InviteViewModel keepFieldType;
}
