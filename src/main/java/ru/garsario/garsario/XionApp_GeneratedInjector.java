/*
 * Interface with one method that a component implements to fill an XionApp's fields.
 */
package ru.garsario.garsario;

public interface XionApp_GeneratedInjector {
  void injectXionApp(XionApp xionApp);
}
