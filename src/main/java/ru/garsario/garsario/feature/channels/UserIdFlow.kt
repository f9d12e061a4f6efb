/*
 * Exposes an AuthState flow as a flow of user ids, without dropping repeated values.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

/** id текущего пользователя, null — если пользователя нет. */
internal class UserIdFlow(
    private val flow: Flow<AuthState>,
) : Flow<String?> {
    /**
     * Each collect subscribes anew to the source flow.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(UserIdCollector(collector))
}
