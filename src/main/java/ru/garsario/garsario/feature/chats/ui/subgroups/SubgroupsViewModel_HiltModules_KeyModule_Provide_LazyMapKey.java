/*
 * Records SubgroupsViewModel's fully qualified name as the string map key used by
 * KeyModule.provide.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups;

public final class SubgroupsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.subgroups.SubgroupsViewModel";

  static SubgroupsViewModel keepFieldType;
}
