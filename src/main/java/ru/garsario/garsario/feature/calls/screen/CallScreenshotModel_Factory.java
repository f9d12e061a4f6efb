/*
 * Builds CallScreenshotModel from an AuthRepository, the CallEngine, a ChatsDao and a ChatOutbox.
 * create wraps the four providers, because the constructor is private. Each get resolves them in
 * field order and passes them to newInstance, which invokes the CallScreenshotModel constructor.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;
import ru.garsario.garsario.feature.chats.data.db.ChatsDao;

public final class CallScreenshotModel_Factory implements Factory<CallScreenshotModel> {
  private final Provider<AuthRepository> authProvider;

  /**
   * Although it is named callsProvider, this field supplies the CallEngine that becomes the
   * constructor's calls argument.
   */
  private final Provider<CallEngine> callsProvider;

  private final Provider<ChatsDao> chatsProvider;

  private final Provider<ChatOutbox> outboxProvider;

  private CallScreenshotModel_Factory(Provider<AuthRepository> authProvider,
      Provider<CallEngine> callsProvider, Provider<ChatsDao> chatsProvider,
      Provider<ChatOutbox> outboxProvider) {
    this.authProvider = authProvider;
    this.callsProvider = callsProvider;
    this.chatsProvider = chatsProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public CallScreenshotModel get() {
    // A new CallScreenshotModel is built on every get; this factory keeps no instance between
    // calls.
    return newInstance(authProvider.get(), callsProvider.get(), chatsProvider.get(), outboxProvider.get());
  }

  public static CallScreenshotModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<CallEngine> callsProvider, Provider<ChatsDao> chatsProvider,
      Provider<ChatOutbox> outboxProvider) {
    return new CallScreenshotModel_Factory(authProvider, callsProvider, chatsProvider, outboxProvider);
  }

  /**
   * Static entry for already-resolved dependencies. The order (auth, calls, chats, outbox) must
   * match the constructor's order.
   */
  public static CallScreenshotModel newInstance(AuthRepository auth, CallEngine calls,
      ChatsDao chats, ChatOutbox outbox) {
    return new CallScreenshotModel(auth, calls, chats, outbox);
  }
}
