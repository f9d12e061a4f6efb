/*
 * Records the class name used as the lazy map key for the CallScreenViewModel factory binding.
 */
package ru.garsario.garsario.feature.calls.screen;

public final class CallScreenViewModel_HiltModules_BindsModule_Bind_LazyMapKey {
  static CallScreenViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.calls.screen.CallScreenViewModel";
}
