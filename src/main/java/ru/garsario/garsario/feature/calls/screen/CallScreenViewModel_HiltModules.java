/*
 * Registers CallScreenViewModel with Hilt. BindsModule puts its CallScreenViewModel.Factory, typed
 * as Object, into the assisted view model map under the view model's class key, because the model
 * needs a CallRoute at creation.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelAssistedMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallScreenViewModel_HiltModules {
  private CallScreenViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallScreenViewModel.class)
    @HiltViewModelAssistedMap
    public abstract Object bind(CallScreenViewModel.Factory factory);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallScreenViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // A fixed true that adds the same class key to the key set; only the key's presence there
      // matters.
      return true;
    }
  }
}
