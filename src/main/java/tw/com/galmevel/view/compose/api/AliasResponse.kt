/*
 * Holds a result string and the alias records returned with it.
 */
package tw.com.galmevel.view.compose.api

import androidx.annotation.Keep

@Keep
data class AliasResponse(
    val result: String,
    val data: List<AliasItem>,
)
