/*
 * Immutable state of the group screen; the defaults mean not loading, no message and no groups.
 */
package tw.com.galmevel.view.compose

import androidx.compose.runtime.internal.StabilityInferred
import tw.com.galmevel.view.data.Group

@StabilityInferred(parameters = 0)
data class GroupUiState(
    val isLoading: Boolean = false,
    val userMessage: Int? = null,
    val groups: List<Group> = emptyList()
)
