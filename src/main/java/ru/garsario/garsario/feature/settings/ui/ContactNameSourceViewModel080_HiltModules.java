/*
 * Registers ContactNameSourceViewModel080 with Hilt's view model maps. BindsModule puts the
 * injected instance under its class key, and KeyModule records the same key in the key set.
 */
package ru.garsario.garsario.feature.settings.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ContactNameSourceViewModel080_HiltModules {
  private ContactNameSourceViewModel080_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ContactNameSourceViewModel080.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ContactNameSourceViewModel080 viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ContactNameSourceViewModel080.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // A constant placeholder; only the map key carries meaning, so this value is never false.
      return true;
    }
  }
}
