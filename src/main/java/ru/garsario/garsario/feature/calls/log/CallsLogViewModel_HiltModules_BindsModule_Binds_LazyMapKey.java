/*
 * Records the class name used as the lazy map key for the CallsLogViewModel binding.
 */
package ru.garsario.garsario.feature.calls.log;

public final class CallsLogViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CallsLogViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.calls.log.CallsLogViewModel";
}
