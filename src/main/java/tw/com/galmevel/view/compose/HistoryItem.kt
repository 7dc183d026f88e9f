/*
 * Rows of a device history list: a Header carries a title and an expanded flag, and a Content row
 * wraps one DeviceHistory.
 */
package tw.com.galmevel.view.compose

import androidx.compose.runtime.internal.StabilityInferred
import tw.com.galmevel.view.data.DeviceHistory

@StabilityInferred(parameters = 0)
sealed class HistoryItem {
    data class Header(
        val title: String,
        val isExpanded: Boolean,
    ): HistoryItem()

    data class Content(
        val history: DeviceHistory
    ): HistoryItem()
}
