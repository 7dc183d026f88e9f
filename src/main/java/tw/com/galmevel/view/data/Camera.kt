/*
 * Holds one camera's fields, all kept as strings.
 */
package tw.com.galmevel.view.data

import androidx.annotation.Keep

/**
 * Every property defaults to an empty string, including flag-like ones such as active.
 */
@Keep
data class Camera(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val device_type: String = "",
    val model: String = "",
    val doorlock_qrcode_enable: String = "",
    val active: String = ""
)
