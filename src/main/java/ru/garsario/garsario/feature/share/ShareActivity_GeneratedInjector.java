/*
 * Declares one method that injects dependencies into a ShareActivity instance.
 */
package ru.garsario.garsario.feature.share;

public interface ShareActivity_GeneratedInjector {
  void injectShareActivity(ShareActivity shareActivity);

}
