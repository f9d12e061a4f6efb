/*
 * Holds LinkedDevicesViewModel's fully qualified name as the string for the binds method's lazy
 * class key.
 */
package ru.garsario.garsario.feature.devices.ui;

public final class LinkedDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LinkedDevicesViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.devices.ui.LinkedDevicesViewModel";
}
