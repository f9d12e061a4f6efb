/*
 * Creates PushRouter objects for Dagger. get resolves six of the seven providers eagerly but wraps
 * the IncomingCalls provider in DoubleCheck.lazy. The router therefore receives a Lazy that
 * creates IncomingCalls only on its first get and then returns that cached value. All other
 * arguments are resolved immediately, in parameter order, and passed through newInstance to the
 * constructor.
 */
package ru.garsario.garsario.core.push;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.badge.AppBadge;
import ru.garsario.garsario.core.calls.log.CallLog;
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls;

public final class PushRouter_Factory implements Factory<PushRouter> {
  private final Provider<AppBadge> badgeProvider;

  private final Provider<ChatNotifications> chatsProvider;

  private final Provider<IncomingCalls> incomingProvider;

  private final Provider<CallLog> logProvider;

  private final Provider<DeliveryReporter> deliveryProvider;

  private final Provider<PushTargetLoader076> targetProvider;

  /**
   * This provider is resolved as soon as the router is built, so creating a PushRouter always
   * obtains a PushReadyCoordinator128 first.
   */
  private final Provider<PushReadyCoordinator128> ready128Provider;

  private PushRouter_Factory(Provider<AppBadge> badgeProvider,
      Provider<ChatNotifications> chatsProvider, Provider<IncomingCalls> incomingProvider,
      Provider<CallLog> logProvider, Provider<DeliveryReporter> deliveryProvider,
      Provider<PushTargetLoader076> targetProvider,
      Provider<PushReadyCoordinator128> ready128Provider) {
    this.badgeProvider = badgeProvider;
    this.chatsProvider = chatsProvider;
    this.incomingProvider = incomingProvider;
    this.logProvider = logProvider;
    this.deliveryProvider = deliveryProvider;
    this.targetProvider = targetProvider;
    this.ready128Provider = ready128Provider;
  }

  @Override
  public PushRouter get() {
    // The Lazy defers IncomingCalls until the router first asks for it, so building the router
    // does not build IncomingCalls.
    return newInstance(badgeProvider.get(), chatsProvider.get(), DoubleCheck.lazy(incomingProvider), logProvider.get(), deliveryProvider.get(), targetProvider.get(), ready128Provider.get());
  }

  public static PushRouter_Factory create(Provider<AppBadge> badgeProvider,
      Provider<ChatNotifications> chatsProvider, Provider<IncomingCalls> incomingProvider,
      Provider<CallLog> logProvider, Provider<DeliveryReporter> deliveryProvider,
      Provider<PushTargetLoader076> targetProvider,
      Provider<PushReadyCoordinator128> ready128Provider) {
    return new PushRouter_Factory(badgeProvider, chatsProvider, incomingProvider, logProvider, deliveryProvider, targetProvider, ready128Provider);
  }

  /**
   * Expects a Lazy rather than an IncomingCalls instance, so direct callers must supply their own
   * deferring wrapper.
   */
  public static PushRouter newInstance(AppBadge badge, ChatNotifications chats,
      Lazy<IncomingCalls> incoming, CallLog log, DeliveryReporter delivery,
      PushTargetLoader076 target, PushReadyCoordinator128 ready128) {
    return new PushRouter(badge, chats, incoming, log, delivery, target, ready128);
  }
}
