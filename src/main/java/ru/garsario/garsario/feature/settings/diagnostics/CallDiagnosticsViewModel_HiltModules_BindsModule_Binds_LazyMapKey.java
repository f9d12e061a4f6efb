/*
 * Holds CallDiagnosticsViewModel's full class name as the text key for its binds map entry.
 */
package ru.garsario.garsario.feature.settings.diagnostics;

public final class CallDiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CallDiagnosticsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsViewModel";
}
