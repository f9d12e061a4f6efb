package ru.garsario.garsario.app

/**
 * One step that [AppStartup] runs after the saved theme is restored and before auth is
 * bootstrapped; steps join the set through `@Binds @IntoSet` (see [MigrationStepModule]).
 */
interface BeforeAuthStep {
    suspend fun run()
}
