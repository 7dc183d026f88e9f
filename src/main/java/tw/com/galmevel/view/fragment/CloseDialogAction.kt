/*
 * Callable that asks the view model to close its dialog when invoked.
 */
package tw.com.galmevel.view.fragment

import tw.com.galmevel.view.compose.DeviceHistoryViewModel

internal class CloseDialogAction(private val model: DeviceHistoryViewModel) : () -> Unit {
    override fun invoke() {
        model.closeDialog()
    }
}
