/*
 * Holds one device history entry as returned by DevicesHistoryAPI.getHistory.
 */
package tw.com.galmevel.view.data

import androidx.annotation.Keep

@Keep
data class DeviceHistory(
    val id: String = "",
    val timestamp: Long = 0L,
    val device_id: String = "",
    val function_type: String = "",
    val key: String = "",
    val value: String = "",
    val sequence: String = "",
    val text: String = "",
    val subtext: String = "",
    val icon: String = ""
)
