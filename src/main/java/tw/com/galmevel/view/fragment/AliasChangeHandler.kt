/*
 * Passes each edited alias string to setStringValue with the shared alias state.
 */
package tw.com.galmevel.view.fragment

import androidx.compose.runtime.MutableState

internal class AliasChangeHandler(private val alias: MutableState<String>) {
    fun onAliasChanged(newAlias: String) {
        setStringValue(alias, newAlias)
    }
}
