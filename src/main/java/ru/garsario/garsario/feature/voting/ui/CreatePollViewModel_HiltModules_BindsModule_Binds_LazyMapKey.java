/*
 * Stores CreatePollViewModel's full class name as a string key; keepFieldType only names the type.
 */
package ru.garsario.garsario.feature.voting.ui;

public final class CreatePollViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.voting.ui.CreatePollViewModel";

  static CreatePollViewModel keepFieldType;
}
