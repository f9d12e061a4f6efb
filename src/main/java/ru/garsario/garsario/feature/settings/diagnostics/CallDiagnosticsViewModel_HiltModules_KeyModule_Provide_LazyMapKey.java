/*
 * Text key for CallDiagnosticsViewModel's key-set entry. It must equal the binds entry's
 * class-name string.
 */
package ru.garsario.garsario.feature.settings.diagnostics;

public final class CallDiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CallDiagnosticsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsViewModel";
}
