/*
 * Builds RelativesTreeViewModel objects from one KinRepository provider. create stores the
 * provider, and each get call reads it and passes the repository to newInstance, which runs the
 * constructor.
 */
package ru.garsario.garsario.feature.tree.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.tree.family.data.KinRepository;

public final class RelativesTreeViewModel_Factory implements Factory<RelativesTreeViewModel> {
  private final Provider<KinRepository> repoProvider;

  private RelativesTreeViewModel_Factory(Provider<KinRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public RelativesTreeViewModel get() {
    // The provider is asked again on each call, and a new view model is returned every time.
    return newInstance(repoProvider.get());
  }

  public static RelativesTreeViewModel_Factory create(Provider<KinRepository> repoProvider) {
    return new RelativesTreeViewModel_Factory(repoProvider);
  }

  public static RelativesTreeViewModel newInstance(KinRepository repo) {
    return new RelativesTreeViewModel(repo);
  }
}
