/*
 * Builds CreatePostViewModel for Dagger from four providers: saved state, feed repository,
 * families repository and PostPhotoPrep. create() keeps the providers without calling them. get()
 * resolves all four and passes them to newInstance, which forwards them to the constructor in the
 * same order.
 */
package ru.garsario.garsario.feature.feed.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.feed.data.FeedRepository;
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep;

public final class CreatePostViewModel_Factory implements Factory<CreatePostViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FeedRepository> repoProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<PostPhotoPrep> prepProvider;

  /**
   * Private, so the factory is reached only through create(); storing providers defers every
   * lookup until get().
   */
  private CreatePostViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FeedRepository> repoProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<PostPhotoPrep> prepProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
    this.familiesProvider = familiesProvider;
    this.prepProvider = prepProvider;
  }

  @Override
  public CreatePostViewModel get() {
    // Resolves the four providers in constructor order on each call and returns a new view model
    // every time.
    return newInstance(savedStateProvider.get(), repoProvider.get(), familiesProvider.get(), prepProvider.get());
  }

  public static CreatePostViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<FeedRepository> repoProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<PostPhotoPrep> prepProvider) {
    return new CreatePostViewModel_Factory(savedStateProvider, repoProvider, familiesProvider, prepProvider);
  }

  /**
   * Lets a caller build the view model directly from values already in hand, with no providers
   * involved.
   */
  public static CreatePostViewModel newInstance(SavedStateHandle savedState, FeedRepository repo,
      FamiliesRepository families, PostPhotoPrep prep) {
    return new CreatePostViewModel(savedState, repo, families, prep);
  }
}
