/*
 * Declares the single method through which a CallReturnActivity receives its injected members.
 */
package ru.garsario.garsario.core.calls.service;

public interface CallReturnActivity_GeneratedInjector {
  void injectCallReturnActivity(CallReturnActivity callReturnActivity);
}
