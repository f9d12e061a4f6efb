/*
 * Registers AttachViewModel with Hilt's view-model lookup. BindsModule puts the view model into
 * the multibound ViewModel map under its lazy class key. KeyModule adds the same key, with a true
 * value, to the key set.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AttachViewModel_HiltModules {
  private AttachViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AttachViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AttachViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AttachViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean itself carries nothing; only the entry's presence under this class key
      // matters.
      return true;
    }
  }
}
