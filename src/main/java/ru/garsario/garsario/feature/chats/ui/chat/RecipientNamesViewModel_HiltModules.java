/*
 * Registers RecipientNamesViewModel with Hilt in two Dagger modules: BindsModule adds it to the
 * ViewModel map, and KeyModule adds its class to the key set.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecipientNamesViewModel_HiltModules {
  private RecipientNamesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @LazyClassKey(RecipientNamesViewModel.class)
    @IntoMap
    @Binds
    @HiltViewModelMap
    public abstract ViewModel binds(RecipientNamesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @LazyClassKey(RecipientNamesViewModel.class)
    @IntoMap
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The true value has no meaning of its own; the entry's class key is what marks the view
      // model.
      return true;
    }
  }
}
