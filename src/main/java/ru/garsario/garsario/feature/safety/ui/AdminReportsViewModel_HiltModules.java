/*
 * Registers AdminReportsViewModel with Hilt's view model maps through two modules that use the
 * same lazy class key. One binds the class as a ViewModel, and the other records that the key
 * exists.
 */
package ru.garsario.garsario.feature.safety.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdminReportsViewModel_HiltModules {
  /**
   * Private and empty: the outer class is only a holder for the nested modules.
   */
  private AdminReportsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AdminReportsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AdminReportsViewModel adminReportsViewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AdminReportsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant true just marks the key as present in the key set.
      return true;
    }
  }
}
