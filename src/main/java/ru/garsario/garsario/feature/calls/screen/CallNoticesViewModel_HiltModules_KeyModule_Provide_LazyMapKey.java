/*
 * Records the class name used as the lazy map key for the CallNoticesViewModel key-set entry.
 */
package ru.garsario.garsario.feature.calls.screen;

public final class CallNoticesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CallNoticesViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.calls.screen.CallNoticesViewModel";
}
