/*
 * Stateless factory for the Boolean key-set entry of NavHostViewModel. get and provide both
 * forward to KeyModule.provide, so every call yields true.
 */
package ru.garsario.garsario.app.nav;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NavHostViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NavHostViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder idiom creates INSTANCE on the first create call, and every later call returns
    // that same object, since the factory keeps no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NavHostViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final NavHostViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NavHostViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
