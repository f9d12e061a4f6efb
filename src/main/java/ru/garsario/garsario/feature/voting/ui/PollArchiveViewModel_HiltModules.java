/*
 * Registers PollArchiveViewModel with Hilt's view model lookup through two Dagger modules.
 * KeyModule puts the class key into the key set, and BindsModule maps the same key to the view
 * model typed as ViewModel.
 */
package ru.garsario.garsario.feature.voting.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PollArchiveViewModel_HiltModules {
  private PollArchiveViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PollArchiveViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is only a marker; the class key attached to the entry is what counts.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the injected PollArchiveViewModel under its class key without extra construction
     * logic.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PollArchiveViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PollArchiveViewModel vm);
  }
}
