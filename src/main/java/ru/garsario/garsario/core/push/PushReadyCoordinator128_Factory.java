/*
 * Builds PushReadyCoordinator128 objects for Dagger from eight providers. create stores the
 * providers, and get resolves each one at call time and passes the results to newInstance, which
 * calls the constructor directly. Each get call therefore yields a new coordinator. The argument
 * order in all three methods must match the constructor's parameter order.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.storage.db.AppDatabase;

public final class PushReadyCoordinator128_Factory implements Factory<PushReadyCoordinator128> {
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<PushWorkJournal128> journalProvider;

  private final Provider<PushWorkScheduler128> schedulerProvider;

  private final Provider<PushTargetLoader076> targetProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<PushReadyMedia128> mediaProvider;

  private final Provider<ChatNotifications> notificationsProvider;

  private final Provider<PushInline128> inline128Provider;

  /**
   * Private, so instances come only from create. It only stores the providers and resolves none of
   * them, so building the factory creates no dependency.
   */
  private PushReadyCoordinator128_Factory(Provider<TokenStorage> tokensProvider,
      Provider<PushWorkJournal128> journalProvider,
      Provider<PushWorkScheduler128> schedulerProvider,
      Provider<PushTargetLoader076> targetProvider, Provider<AppDatabase> dbProvider,
      Provider<PushReadyMedia128> mediaProvider, Provider<ChatNotifications> notificationsProvider,
      Provider<PushInline128> inline128Provider) {
    this.tokensProvider = tokensProvider;
    this.journalProvider = journalProvider;
    this.schedulerProvider = schedulerProvider;
    this.targetProvider = targetProvider;
    this.dbProvider = dbProvider;
    this.mediaProvider = mediaProvider;
    this.notificationsProvider = notificationsProvider;
    this.inline128Provider = inline128Provider;
  }

  @Override
  public PushReadyCoordinator128 get() {
    // Java evaluates these arguments left to right, so the providers are resolved in declaration
    // order, from tokens through inline128. If one throws, the providers already resolved have
    // done their work, but no coordinator is built.
    return newInstance(tokensProvider.get(), journalProvider.get(), schedulerProvider.get(), targetProvider.get(), dbProvider.get(), mediaProvider.get(), notificationsProvider.get(), inline128Provider.get());
  }

  /**
   * Takes providers rather than instances, so nothing is resolved until get is called.
   */
  public static PushReadyCoordinator128_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<PushWorkJournal128> journalProvider,
      Provider<PushWorkScheduler128> schedulerProvider,
      Provider<PushTargetLoader076> targetProvider, Provider<AppDatabase> dbProvider,
      Provider<PushReadyMedia128> mediaProvider, Provider<ChatNotifications> notificationsProvider,
      Provider<PushInline128> inline128Provider) {
    return new PushReadyCoordinator128_Factory(tokensProvider, journalProvider, schedulerProvider, targetProvider, dbProvider, mediaProvider, notificationsProvider, inline128Provider);
  }

  /**
   * Static entry point that skips the providers, so callers that already hold the eight
   * dependencies can build a coordinator directly. It performs no null checks of its own.
   */
  public static PushReadyCoordinator128 newInstance(TokenStorage tokens,
      PushWorkJournal128 journal, PushWorkScheduler128 scheduler, PushTargetLoader076 target,
      AppDatabase db, PushReadyMedia128 media, ChatNotifications notifications,
      PushInline128 inline128) {
    return new PushReadyCoordinator128(tokens, journal, scheduler, target, db, media, notifications, inline128);
  }
}
