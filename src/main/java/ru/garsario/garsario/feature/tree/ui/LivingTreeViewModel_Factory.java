/*
 * Builds LivingTreeViewModel objects from a single KinRepository provider. create stores the
 * provider, and each get call reads it and passes the repository to newInstance, which calls the
 * constructor.
 */
package ru.garsario.garsario.feature.tree.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.tree.family.data.KinRepository;

public final class LivingTreeViewModel_Factory implements Factory<LivingTreeViewModel> {
  private final Provider<KinRepository> repoProvider;

  private LivingTreeViewModel_Factory(Provider<KinRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public LivingTreeViewModel get() {
    // Returns a new view model on every call, since nothing is stored between calls.
    return newInstance(repoProvider.get());
  }

  public static LivingTreeViewModel_Factory create(Provider<KinRepository> repoProvider) {
    return new LivingTreeViewModel_Factory(repoProvider);
  }

  public static LivingTreeViewModel newInstance(KinRepository repo) {
    return new LivingTreeViewModel(repo);
  }
}
