package ru.garsario.garsario.core.update;

/**
 * Stores the BindsModule map key as the view model's class name string.
 */
public final class UpdatePromptViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static UpdatePromptViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.core.update.UpdatePromptViewModel";
}
