/*
 * Declares the hook through which the component injects fields into IncomingCallActivity.
 */
package ru.garsario.garsario.feature.calls.incoming;

public interface IncomingCallActivity_GeneratedInjector {
  void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity);
}
