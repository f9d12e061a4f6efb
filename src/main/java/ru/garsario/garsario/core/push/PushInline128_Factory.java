/*
 * Builds PushInline128 from token storage, the app database, an EpochCommitOpenHelper084, a
 * ChatVisibilityEpoch076, a HistorySyncBoundary, a MessagesRepository and an optional
 * PushCurrentAssociation128. create stores seven providers. get resolves six of them immediately,
 * while MessagesRepository is wrapped in a Lazy and built only when PushInline128 first asks for
 * it.
 */
package ru.garsario.garsario.core.push;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import java.util.Optional;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.storage.db.AppDatabase;
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084;
import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076;
import ru.garsario.garsario.feature.chats.data.HistorySyncBoundary;
import ru.garsario.garsario.feature.chats.data.MessagesRepository;

public final class PushInline128_Factory implements Factory<PushInline128> {
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<EpochCommitOpenHelper084> commitProvider;

  private final Provider<ChatVisibilityEpoch076> visibilityProvider;

  private final Provider<HistorySyncBoundary> boundaryProvider;

  /**
   * This provider is never called directly in get. It only feeds the Lazy wrapper built there.
   */
  private final Provider<MessagesRepository> messagesProvider;

  /**
   * The association is injected as a java.util.Optional, so PushInline128 has to handle it being
   * empty when no binding supplies a PushCurrentAssociation128.
   */
  private final Provider<Optional<PushCurrentAssociation128>> associationProvider;

  private PushInline128_Factory(Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider, Provider<EpochCommitOpenHelper084> commitProvider,
      Provider<ChatVisibilityEpoch076> visibilityProvider,
      Provider<HistorySyncBoundary> boundaryProvider, Provider<MessagesRepository> messagesProvider,
      Provider<Optional<PushCurrentAssociation128>> associationProvider) {
    this.tokensProvider = tokensProvider;
    this.dbProvider = dbProvider;
    this.commitProvider = commitProvider;
    this.visibilityProvider = visibilityProvider;
    this.boundaryProvider = boundaryProvider;
    this.messagesProvider = messagesProvider;
    this.associationProvider = associationProvider;
  }

  @Override
  public PushInline128 get() {
    // DoubleCheck.lazy calls messagesProvider at most once per Lazy, on the first Lazy.get, and
    // returns that cached repository on later calls, using locking so concurrent first calls still
    // share one instance. Each get here makes a new Lazy, so two PushInline128 objects do not
    // share that cache.
    return newInstance(tokensProvider.get(), dbProvider.get(), commitProvider.get(), visibilityProvider.get(), boundaryProvider.get(), DoubleCheck.lazy(messagesProvider), associationProvider.get());
  }

  public static PushInline128_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider, Provider<EpochCommitOpenHelper084> commitProvider,
      Provider<ChatVisibilityEpoch076> visibilityProvider,
      Provider<HistorySyncBoundary> boundaryProvider, Provider<MessagesRepository> messagesProvider,
      Provider<Optional<PushCurrentAssociation128>> associationProvider) {
    return new PushInline128_Factory(tokensProvider, dbProvider, commitProvider, visibilityProvider, boundaryProvider, messagesProvider, associationProvider);
  }

  /**
   * The Lazy parameter means callers building this directly must supply a deferred repository
   * themselves, for example by wrapping their own provider.
   */
  public static PushInline128 newInstance(TokenStorage tokens, AppDatabase db,
      EpochCommitOpenHelper084 commit, ChatVisibilityEpoch076 visibility,
      HistorySyncBoundary boundary, Lazy<MessagesRepository> messages,
      Optional<PushCurrentAssociation128> association) {
    return new PushInline128(tokens, db, commit, visibility, boundary, messages, association);
  }
}
