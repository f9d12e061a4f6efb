/*
 * Each invocation delegates to the held IncomingCalls, so no value is cached between calls.
 */
package ru.garsario.garsario.feature.calls.incoming

/** Function reference to [IncomingCalls.now]. */
internal class Funnel(
    private val calls: IncomingCalls,
) : () -> Long {
    override fun invoke(): Long = calls.now()
}
