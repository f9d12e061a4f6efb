/*
 * Makes ShellViewModel retrievable through Hilt's view-model map, keyed lazily by class.
 * BindsModule exposes the injected ShellViewModel as a ViewModel binding. KeyModule enters the
 * same key into the key set with a true value.
 */
package ru.garsario.garsario.feature.shell;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ShellViewModel_HiltModules {
  private ShellViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ShellViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ShellViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ShellViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
