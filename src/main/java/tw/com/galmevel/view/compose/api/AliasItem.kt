/*
 * Holds one alias record with its id and update time.
 */
package tw.com.galmevel.view.compose.api

import androidx.annotation.Keep

@Keep
data class AliasItem(
    val alias: String,
    val id: String,
    val updateTime: Long,
    val data: List<Any>
)
