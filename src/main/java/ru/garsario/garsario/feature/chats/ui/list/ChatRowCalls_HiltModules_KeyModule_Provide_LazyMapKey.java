/*
 * Class key name for the KeyModule entry, identical to the BindsModule key for ChatRowCalls.
 */
package ru.garsario.garsario.feature.chats.ui.list;

public final class ChatRowCalls_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatRowCalls keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.list.ChatRowCalls";
}
