/*
 * Interface with one method that a component implements to fill a MainActivity's fields.
 */
package ru.garsario.garsario;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
