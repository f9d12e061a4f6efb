package ru.garsario.garsario.feature.calls.screen.invite;

/**
 * Holds the class name used as the lazy map key of the {@code @Binds} multi-binding.
 */
@SuppressWarnings("unused")
public final class InviteViewModel_HiltModules_BindsModule_Binds_LazyMapKey  {
  /**
   * Must stay the fully qualified name of InviteViewModel, because the lazy key is matched by this
   * string.
   */
  @SuppressWarnings("nullness")
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.calls.screen.invite.InviteViewModel";

  // Keeps a typed reference to the keyed class.
  @SuppressWarnings({"unused", "nullness"})
  static InviteViewModel keepFieldType;
}
