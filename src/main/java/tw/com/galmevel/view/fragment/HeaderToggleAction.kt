package tw.com.galmevel.view.fragment

import tw.com.galmevel.view.compose.DeviceHistoryViewModel

// Tapping a day's header expands or collapses that day.
internal class HeaderToggleAction(
    private val model: DeviceHistoryViewModel,
    private val title: String,
    private val isExpanded: Boolean,
) : () -> Unit {
    /**
     * Sends the opposite of the state captured when this action was built.
     */
    override fun invoke() {
        model.setSelect(title, !isExpanded)
    }
}
