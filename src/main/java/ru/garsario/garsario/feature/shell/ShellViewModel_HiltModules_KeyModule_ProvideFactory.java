/*
 * Exposes KeyModule's true marker for ShellViewModel as a Factory of Boolean. create always
 * returns the single holder instance. Both get and the static provide pass the call to
 * KeyModule.provide, so every call yields true.
 */
package ru.garsario.garsario.feature.shell;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ShellViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ShellViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ShellViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ShellViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ShellViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
