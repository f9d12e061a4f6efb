/*
 * Declares the single method through which a CallForegroundService receives its injected members.
 */
package ru.garsario.garsario.core.calls.service;

public interface CallForegroundService_GeneratedInjector {
  void injectCallForegroundService(CallForegroundService callForegroundService);
}
