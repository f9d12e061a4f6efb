/*
 * Registers FindFamilyViewModel with Hilt through two Dagger modules. Both use the same lazy class
 * key, so the key-set entry and the ViewModel-map entry always name the same class.
 */
package ru.garsario.garsario.feature.families.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FindFamilyViewModel_HiltModules {
  private FindFamilyViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the map key carries meaning here; the boolean true just fills the entry for this class.
     */
    @Provides
    @IntoMap
    @LazyClassKey(FindFamilyViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FindFamilyViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FindFamilyViewModel vm);
  }
}
