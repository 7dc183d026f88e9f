/*
 * Renders the localized Cancel string as text in the colour given at construction, for use inside
 * a row such as a button's content.
 */
package tw.com.galmevel.view.fragment

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import tw.com.galmevel.view.R

// Label content of the dialog's Cancel button.
internal class CancelButtonLabel(private val context: Context, private val color: Color) {
    @Composable
    fun RowScope.Content() {
        // The string is looked up from the context on every composition of this label.
        Text(text = context.getString(R.string.Cancel), color = color)
    }
}
