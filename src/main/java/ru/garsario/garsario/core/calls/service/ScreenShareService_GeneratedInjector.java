/*
 * Declares the single method through which a ScreenShareService receives its injected members.
 */
package ru.garsario.garsario.core.calls.service;

public interface ScreenShareService_GeneratedInjector {
  void injectScreenShareService(ScreenShareService screenShareService);
}
