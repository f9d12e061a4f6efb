/*
 * Builds SocketCallSignaling objects for Dagger's Factory interface: create stores a SocketService
 * provider, and each get pulls a socket from it and hands it to newInstance, which calls the
 * constructor.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.realtime.SocketService;

public final class SocketCallSignaling_Factory implements Factory<SocketCallSignaling> {
  private final Provider<SocketService> socketProvider;

  private SocketCallSignaling_Factory(Provider<SocketService> socketProvider) {
    this.socketProvider = socketProvider;
  }

  @Override
  public SocketCallSignaling get() {
    // Each call constructs a fresh SocketCallSignaling; whether the socket is shared between them
    // depends only on what the provider returns.
    return newInstance(socketProvider.get());
  }

  public static SocketCallSignaling_Factory create(Provider<SocketService> socketProvider) {
    return new SocketCallSignaling_Factory(socketProvider);
  }

  public static SocketCallSignaling newInstance(SocketService socket) {
    return new SocketCallSignaling(socket);
  }
}
