package tw.com.galmevel.view

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The rules of the camera settings form: exclusive picks, command buttons, extra pages, the Wi-Fi search. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLThreadShadow::class, GLViewShadow::class], qualifiers = "w360dp-h1200dp",
    instrumentedPackages = ["tw.com.galmevel.view.GLView"])
class CameraPagesTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule(order = 1)
    val screens = Screens()

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = screens.open(type, intent)

    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>): T =
        open(type, Intent(app, type).apply { extras.forEach { putExtra(it.first, it.second) } })

    /** Spinners tell their listener of a selection as on a device: only when it changes. */
    @org.junit.Before
    fun realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun closeScreens() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    private fun await(what: String, condition: () -> Boolean) = DataTest.await({ condition() }, what)

    private fun requested(vararg parts: String) = standIn.server.state().requests().any { r -> parts.all { r.contains(it) } }

    /** The settings row showing this text (a tap is a touch down and up on it). */
    private fun CameraSettingsActivity.row(text: String): View {
        val form = findViewById<ViewGroup>(R.id.camera_settings)!!
        return (0 until form.childCount).map { form.getChildAt(it) }.first { row -> Screens.texts(row).contains(text) }
    }

    private fun tap(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun openSettings(): CameraSettingsActivity {
        val activity = open(CameraSettingsActivity::class.java, "device_id" to "101", "device_name" to "Living Room 360")
        await("the settings") { activity.paramList.any { it.key == "name" } }
        return activity
    }

    @Test
    fun aPickThatExcludesOthersUnchecksThemAndIsSaved() {
        val activity = openSettings()
        val spinner = activity.paramList.first { it.key == "detect_types" }.widget as MultiSpinner
        assertEquals("motion,person", spinner.tag)
        spinner.performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        list.performItemClick(list.adapter.getView(3, null, list), 3, 3)
        assertEquals("off", spinner.tag)
        assertTrue(!list.isItemChecked(0) && !list.isItemChecked(1) && list.isItemChecked(3))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        shadowOf(activity).clickMenuItem(R.id.menu_action_done)
        await("the save") { activity.isFinishing }
        val saved = standIn.server.state().deviceRaw("101").getAsJsonArray("_settings").map { it.asJsonObject }
            .first { it.get("key").asString == "detect_types" }
        assertEquals("off", saved.get("value").asString)
    }

    @Test
    fun aButtonSettingRunsItsCommand() {
        val activity = openSettings()
        tap(activity.row("Format SD card"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the result") { requested("devices/101/command/format_sd") && ShadowAlertDialog.getLatestAlertDialog().isShowing &&
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.contains(app.getString(R.string.Succeed)) == true }
    }

    @Test
    fun anExtraPageOpensInTheWebPage() {
        val activity = openSettings()
        tap(activity.row("Advanced settings"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra("URL")!!.contains("/camera_advanced?camera_index=101&api_key="))
    }

    @Test
    fun aWifiNetworkIsPickedFromTheSearch() {
        val activity = openSettings()
        tap(activity.row(app.getString(R.string.SearchWiFi)))
        val started = shadowOf(activity).nextStartedActivityForResult
        val search = open(SearchWirelessActivity::class.java, started.intent)
        await("the networks") { Screens.texts(search.findViewById<View>(R.id.wireless_list)!!).contains("Neighbour-5G") }
        val list = search.findViewById<ViewGroup>(R.id.wireless_list)!!
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { r -> Screens.texts(r).contains("Neighbour-5G") }
        row.performClick()
        search.findViewById<View>(R.id.done)!!.performClick()
        val result = shadowOf(search)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Neighbour-5G", (activity.paramList.first { it.key == "wireless_ssid" }.widget as EditText).text.toString())
    }
}
