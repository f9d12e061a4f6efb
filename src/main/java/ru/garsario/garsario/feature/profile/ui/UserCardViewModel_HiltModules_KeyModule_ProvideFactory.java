/*
 * Supplies the constant true from KeyModule.provide as a boxed Boolean. create returns one shared
 * factory, built on first use.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.Factory;

public final class UserCardViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UserCardViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return UserCardViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The JVM initializes this once, when InstanceHolder is first touched by create.
     */
    static final UserCardViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UserCardViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
