/*
 * Saves an edited alias by handing the alias state's text to the view model, then closes the
 * dialog.
 */
package tw.com.galmevel.view.fragment

import androidx.compose.runtime.MutableState
import tw.com.galmevel.view.compose.DeviceHistoryViewModel

internal class ConfirmEditAction(
    private val model: DeviceHistoryViewModel,
    private val alias: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The alias is read at invoke time, so the latest typed text is saved.
        model.updateAlias(getStringValue(alias))
        model.closeDialog()
    }
}
