/*
 * Builds FeedViewModel for Dagger from five providers: feed repository, auth repository, families
 * repository, active family and reported content. create() only stores the providers, and get()
 * resolves them all and passes them to newInstance in constructor order. The factory holds no
 * other state, so separate get() calls return separate view models.
 */
package ru.garsario.garsario.feature.feed.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.feed.data.FeedRepository;
import ru.garsario.garsario.feature.safety.data.ReportedContent;

public final class FeedViewModel_Factory implements Factory<FeedViewModel> {
  private final Provider<FeedRepository> repoProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  /**
   * ActiveFamily arrives through a provider like the rest, so it is looked up anew on each get().
   */
  private final Provider<ActiveFamily> activeFamilyProvider;

  private final Provider<ReportedContent> reportedProvider;

  /**
   * Private, so callers go through create(); storing providers rather than values means nothing is
   * resolved at construction time.
   */
  private FeedViewModel_Factory(Provider<FeedRepository> repoProvider,
      Provider<AuthRepository> authProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<ReportedContent> reportedProvider) {
    this.repoProvider = repoProvider;
    this.authProvider = authProvider;
    this.familiesProvider = familiesProvider;
    this.activeFamilyProvider = activeFamilyProvider;
    this.reportedProvider = reportedProvider;
  }

  @Override
  public FeedViewModel get() {
    // Calls each of the five providers once per call and builds a new FeedViewModel from the
    // results.
    return newInstance(repoProvider.get(), authProvider.get(), familiesProvider.get(), activeFamilyProvider.get(), reportedProvider.get());
  }

  public static FeedViewModel_Factory create(Provider<FeedRepository> repoProvider,
      Provider<AuthRepository> authProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<ReportedContent> reportedProvider) {
    return new FeedViewModel_Factory(repoProvider, authProvider, familiesProvider, activeFamilyProvider, reportedProvider);
  }

  /**
   * Constructs directly from values already in hand; the parameter order must match the
   * FeedViewModel constructor.
   */
  public static FeedViewModel newInstance(FeedRepository repo, AuthRepository auth,
      FamiliesRepository families, ActiveFamily activeFamily, ReportedContent reported) {
    return new FeedViewModel(repo, auth, families, activeFamily, reported);
  }
}
