/*
 * Holds the class-name string that keys the BindsModule map entry for LinkScanViewModel.
 */
package ru.garsario.garsario.feature.devices.scan;

public final class LinkScanViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LinkScanViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.devices.scan.LinkScanViewModel";
}
