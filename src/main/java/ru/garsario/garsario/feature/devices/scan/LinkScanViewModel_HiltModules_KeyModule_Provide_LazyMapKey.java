/*
 * Holds the class-name string that keys the KeyModule entry for LinkScanViewModel.
 */
package ru.garsario.garsario.feature.devices.scan;

public final class LinkScanViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LinkScanViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.devices.scan.LinkScanViewModel";
}
