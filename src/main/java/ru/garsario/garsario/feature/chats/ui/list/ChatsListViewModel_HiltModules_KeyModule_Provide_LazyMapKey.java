/*
 * Class key name for the KeyModule entry, matching the BindsModule key for ChatsListViewModel.
 */
package ru.garsario.garsario.feature.chats.ui.list;

public final class ChatsListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatsListViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel";
}
