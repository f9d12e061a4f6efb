/*
 * Declares the single method a component uses to inject XionMessagingService fields.
 */
package ru.garsario.garsario.core.push;

public interface XionMessagingService_GeneratedInjector {
  void injectXionMessagingService(XionMessagingService xionMessagingService);
}
