/*
 * Immutable state for a device history screen; the defaults mean not loading, no message, an empty
 * name, no items and no selection.
 */
package tw.com.galmevel.view.compose

import androidx.compose.runtime.internal.StabilityInferred
import tw.com.galmevel.view.data.DeviceHistory

@StabilityInferred(parameters = 0)
data class DeviceHistoryUiState(
    val isLoading: Boolean = false,
    val userMessage: Int? = null,
    val deviceName: String = "",
    val history: List<HistoryItem> = emptyList(),
    val selectDeviceHistory: DeviceHistory? = null
)
