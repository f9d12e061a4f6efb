/*
 * Builds a CommentsViewModel from a SavedStateHandle and a FeedRepository, each pulled from its
 * provider when get() runs. newInstance does the same construction from values already in hand.
 */
package ru.garsario.garsario.feature.feed.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.feed.data.FeedRepository;

public final class CommentsViewModel_Factory implements Factory<CommentsViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FeedRepository> repoProvider;

  private CommentsViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FeedRepository> repoProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public CommentsViewModel get() {
    // Both providers are read on each call, so every call returns a new CommentsViewModel built
    // from freshly resolved dependencies.
    return newInstance(savedStateProvider.get(), repoProvider.get());
  }

  public static CommentsViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<FeedRepository> repoProvider) {
    return new CommentsViewModel_Factory(savedStateProvider, repoProvider);
  }

  /**
   * Arguments reach the constructor in the order savedState, then repo.
   */
  public static CommentsViewModel newInstance(SavedStateHandle savedState, FeedRepository repo) {
    return new CommentsViewModel(savedState, repo);
  }
}
