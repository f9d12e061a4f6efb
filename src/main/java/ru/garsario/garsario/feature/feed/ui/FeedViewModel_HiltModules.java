/*
 * Registers FeedViewModel with Hilt through two Dagger modules that share one lazy class key. One
 * module puts the class in the key set, and the other binds the instance into the ViewModel map.
 */
package ru.garsario.garsario.feature.feed.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FeedViewModel_HiltModules {
  private FeedViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FeedViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * No body is needed; Dagger maps the injected FeedViewModel in as a ViewModel under this key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(FeedViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FeedViewModel vm);
  }
}
