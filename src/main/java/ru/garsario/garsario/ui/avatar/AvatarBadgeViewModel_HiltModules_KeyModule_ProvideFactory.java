/*
 * Supplies the KeyModule's constant true through one shared factory. create returns the single
 * instance kept in InstanceHolder, which is built when the holder class is first loaded. get then
 * delegates to provide, which in turn calls KeyModule.provide.
 */
package ru.garsario.garsario.ui.avatar;

import dagger.internal.Factory;

public final class AvatarBadgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AvatarBadgeViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AvatarBadgeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AvatarBadgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AvatarBadgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
