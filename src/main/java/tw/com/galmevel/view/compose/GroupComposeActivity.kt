package tw.com.galmevel.view.compose

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.internal.StabilityInferred
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt_GroupComposeActivity is the generated base Hilt needs for injection; the whole screen is
 * TopLevelView.
 */
@AndroidEntryPoint
@StabilityInferred(parameters = 0)
class GroupComposeActivity : Hilt_GroupComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TopLevelView()
        }
    }
}
