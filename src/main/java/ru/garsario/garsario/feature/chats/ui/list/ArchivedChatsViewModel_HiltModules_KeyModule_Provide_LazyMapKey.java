/*
 * Holds the class key name for the KeyModule map entry, identical to the BindsModule key so both
 * maps use one key.
 */
package ru.garsario.garsario.feature.chats.ui.list;

public final class ArchivedChatsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ArchivedChatsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.list.ArchivedChatsViewModel";
}
