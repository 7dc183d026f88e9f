/*
 * Holds one group's cameras and arming settings; every field has a default, so a no-argument
 * constructor exists.
 */
package tw.com.galmevel.view.data

import androidx.annotation.Keep

@Keep
data class Group(
    val id: String = "",
    val name: String = "",
    val order: Int = 0,
    val cameras: List<Camera> = emptyList(),
    val armed: Int = 0,
    val auto_arm: Int = 0,
    val arm_period: String = "",
    val tz_offset: String = "",
)
