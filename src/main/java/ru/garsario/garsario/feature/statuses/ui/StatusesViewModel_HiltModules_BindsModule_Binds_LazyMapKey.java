/*
 * Holds the class-name string that serves as the lazy map key for BindsModule's StatusesViewModel
 * binding.
 */
package ru.garsario.garsario.feature.statuses.ui;

public final class StatusesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.statuses.ui.StatusesViewModel";

  static StatusesViewModel keepFieldType;
}
