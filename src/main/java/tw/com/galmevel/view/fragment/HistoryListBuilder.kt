/*
 * Reads the current UI state once per populate call and turns its history list, in order, into
 * lazy list entries. Header entries get a click action built from the view model, their title and
 * their expanded flag. Content entries ask the view model to open a dialog for their own history
 * record. populate is an extension, so it must be called inside a LazyListScope, such as a lazy
 * column's content block.
 */
package tw.com.galmevel.view.fragment

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import tw.com.galmevel.view.compose.DeviceHistoryUiState
import tw.com.galmevel.view.compose.DeviceHistoryViewModel
import tw.com.galmevel.view.compose.HistoryItem

/**
 * Fills a [LazyListScope] with the observed history: a sticky header for each
 * [HistoryItem.Header] and a list item for each [HistoryItem.Content].
 */
internal class HistoryListBuilder(
    private val uiState: State<DeviceHistoryUiState>,
    private val model: DeviceHistoryViewModel,
) {
    /**
     * The opt-in is required because stickyHeader is an experimental foundation API.
     */
    @OptIn(ExperimentalFoundationApi::class)
    fun LazyListScope.populate() {
        val state = getUiStateValue(uiState)
        state.history.forEach { item ->
            when (item) {
                is HistoryItem.Header -> {
                    stickyHeader {
                        HistoryHeader(
                            date = item.title,
                            expanded = item.isExpanded,
                            onClick = HeaderToggleAction(
                                model = model,
                                title = item.title,
                                isExpanded = item.isExpanded
                            )
                        )
                    }
                }

                is HistoryItem.Content -> {
                    item {
                        // The click lambda captures this entry's history, so each row opens the
                        // dialog for its own record.
                        HistoryContent(
                            deviceHistory = item.history,
                            onChildItemClick = { model.openDialog(item.history) }
                        )
                    }
                }
            }
        }
    }
}
