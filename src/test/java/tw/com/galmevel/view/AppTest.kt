package tw.com.galmevel.view

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf
import tw.com.galmevel.view.compose.DeviceHistoryViewModel
import tw.com.galmevel.view.data.DeviceHistory
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tw.com.galmevel.view.compose.GroupComposeActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLThreadShadow::class, GLViewShadow::class], qualifiers = "w360dp-h1200dp",
    instrumentedPackages = ["tw.com.galmevel.view.GLView"])
class AppTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    // A screen left open keeps composing into the next test: Screens closes them.
    @get:Rule(order = 2)
    val screens = Screens()

    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T = screens.open(type, intent)

    private fun waitForText(text: String) {
        // Fails with a timeout after 15 s if the text never appears.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithTextCount(text) > 0
        }
    }

    /**
     * Counts the nodes without asserting. onNodeWithText would fail on zero matches or on several.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

    @Test
    fun doorLockShowsItsHistoryByDayAndRenamesAKeycard() {
        // Local noon: the seeded entries of the last two hours fall on today, the others on two
        // earlier days.
        Screens.localNoon()
        val main = screens.signInFromLauncher()
        Screens.tile(main, "401").findViewById<View>(R.id.header_indicator_ctrl_view)!!.performClick()
        val activity = screens.follow(main) as DoorLockActivity

        waitForText("Unlocked by keycard")
        compose.onNodeWithText("Today").assertExists()
        // 200000 s is about 55.6 h, so from local noon this lands two days back, on one of the
        // earlier days.
        val older = Utility.get_formatted_text(Utility.GetCurrentTimestamp() - 200000, "MMM dd")
        waitForText(older)
        // Older days start collapsed: their entries show after a tap on the day.
        assertEquals(0, compose.onAllNodesWithTextCount("auto lock"))
        compose.onNodeWithText(older).performClick()
        waitForText("auto lock")

        // The alias dialog's text field never lets Compose idle under Robolectric, so the rename
        // goes through the screen's view model as the dialog's Edit button does.
        val fragment = activity.supportFragmentManager.fragments.single { it is tw.com.galmevel.view.fragment.DeviceHistoryFragment }
        val model = ViewModelProvider(fragment)[DeviceHistoryViewModel::class.java]
        model.openDialog(DeviceHistory(value = "1.c1"))
        model.updateAlias("Green card")
        model.closeDialog()
        val deadline = System.currentTimeMillis() + 15_000
        while (standIn.server.state().deviceRaw("401").getAsJsonObject("_aliases")
                .getAsJsonObject("keycard").get("1")?.asString != "Green card") {
            // Fails after 15 s instead of hanging.
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun cardReaderShowsItsHistory() {
        val main = screens.signInFromLauncher()
        Screens.swipeTo(main, 1)
        Screens.tile(main, "501").performClick()
        assertTrue(screens.follow(main) is CardreaderActivity)
        // The expected text is read from the seeded server state, so the test follows whatever
        // history is seeded.
        val first = standIn.server.state().deviceRaw("501").getAsJsonArray("_history")[0]
        waitForText(first.asJsonObject.get("text").asString)
    }

    @Test
    fun groupPageShowsTheFirstGroupsCameras() {
        open(GroupComposeActivity::class.java)
        // The service lists "my devices" (devices in no group) first.
        waitForText("Spare Gateway")
        // A camera of another group must not be composed on the first page.
        assertEquals(0, compose.onAllNodesWithTextCount("Living Room 360"))
    }
}
