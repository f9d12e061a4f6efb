/*
 * Stores VotingViewModel's full class name as a string key; keepFieldType only names the type.
 */
package ru.garsario.garsario.feature.voting.ui;

public final class VotingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.voting.ui.VotingViewModel";

  static VotingViewModel keepFieldType;
}
