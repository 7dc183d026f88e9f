/*
 * Shows a device's history as a Compose screen hosted in a fragment. The device id and name are
 * read from the fragment arguments in onAttach, which runs before onCreateView. They are then
 * passed to playerScreenViewModel, whose result HistoryScreen receives.
 */
package tw.com.galmevel.view.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class DeviceHistoryFragment : Hilt_DeviceHistoryFragment() {

    private var deviceId : String = ""
    private var deviceName : String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // requireArguments throws if the fragment has no arguments; a missing id becomes an empty
        // string.
        deviceId = requireArguments().getString("device_id") ?: ""
        // A missing name falls back to "doorlock".
        deviceName = requireArguments().getString("device_name", "doorlock")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = ComposeView(requireContext()).apply {
        // Dispose of the Composition when the view's LifecycleOwner
        // is destroyed
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
        )
        setContent {
            HistoryScreen(playerScreenViewModel(deviceId, deviceName))
        }
    }
}
