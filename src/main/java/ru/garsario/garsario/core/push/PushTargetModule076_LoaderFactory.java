/*
 * Produces PushTargetLoader076 for Dagger by calling the loader method on the PushTargetModule076
 * module object rather than a constructor. get resolves token storage, the database, the
 * visibility epoch, the history sync boundary, the epoch commit helper and the chats API
 * immediately. MessagesRepository is passed as a DoubleCheck.lazy wrapper, so it is built only on
 * first use. The static loader method then rejects a null result from the module.
 */
package ru.garsario.garsario.core.push;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.storage.db.AppDatabase;
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084;
import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.chats.data.HistorySyncBoundary;
import ru.garsario.garsario.feature.chats.data.MessagesRepository;

public final class PushTargetModule076_LoaderFactory implements Factory<PushTargetLoader076> {
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<ChatVisibilityEpoch076> visibilityProvider;

  private final Provider<HistorySyncBoundary> boundaryProvider;

  private final Provider<EpochCommitOpenHelper084> commitFactory084Provider;

  private final Provider<MessagesRepository> messagesProvider;

  private final Provider<ChatsApi> apiProvider;

  private PushTargetModule076_LoaderFactory(Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider, Provider<ChatVisibilityEpoch076> visibilityProvider,
      Provider<HistorySyncBoundary> boundaryProvider,
      Provider<EpochCommitOpenHelper084> commitFactory084Provider,
      Provider<MessagesRepository> messagesProvider, Provider<ChatsApi> apiProvider) {
    this.tokensProvider = tokensProvider;
    this.dbProvider = dbProvider;
    this.visibilityProvider = visibilityProvider;
    this.boundaryProvider = boundaryProvider;
    this.commitFactory084Provider = commitFactory084Provider;
    this.messagesProvider = messagesProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public PushTargetLoader076 get() {
    // The messages provider is the only one wrapped. All the others are resolved in argument order
    // before the module runs, so a failure in any of them stops the module method from being
    // called.
    return loader(tokensProvider.get(), dbProvider.get(), visibilityProvider.get(), boundaryProvider.get(), commitFactory084Provider.get(), DoubleCheck.lazy(messagesProvider), apiProvider.get());
  }

  public static PushTargetModule076_LoaderFactory create(Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider, Provider<ChatVisibilityEpoch076> visibilityProvider,
      Provider<HistorySyncBoundary> boundaryProvider,
      Provider<EpochCommitOpenHelper084> commitFactory084Provider,
      Provider<MessagesRepository> messagesProvider, Provider<ChatsApi> apiProvider) {
    return new PushTargetModule076_LoaderFactory(tokensProvider, dbProvider, visibilityProvider, boundaryProvider, commitFactory084Provider, messagesProvider, apiProvider);
  }

  /**
   * Fails fast: checkNotNullFromProvides throws a NullPointerException when the module's loader
   * returns null. Callers of get therefore never receive a null loader.
   */
  public static PushTargetLoader076 loader(TokenStorage tokens, AppDatabase db,
      ChatVisibilityEpoch076 visibility, HistorySyncBoundary boundary,
      EpochCommitOpenHelper084 commitFactory084, Lazy<MessagesRepository> messages, ChatsApi api) {
    // The static INSTANCE field holds the module object, and that same object builds every loader
    // this factory returns.
    return Preconditions.checkNotNullFromProvides(PushTargetModule076.INSTANCE.loader(tokens, db, visibility, boundary, commitFactory084, messages, api));
  }
}
