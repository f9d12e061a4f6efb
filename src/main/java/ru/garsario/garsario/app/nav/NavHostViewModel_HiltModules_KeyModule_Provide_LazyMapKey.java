/*
 * Holds the class name used as the lazy map key for the KeyModule entry, and keepFieldType keeps a
 * NavHostViewModel-typed reference next to that name.
 */
package ru.garsario.garsario.app.nav;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NavHostViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.app.nav.NavHostViewModel";

  static NavHostViewModel keepFieldType;
}
