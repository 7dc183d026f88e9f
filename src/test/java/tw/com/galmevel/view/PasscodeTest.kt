/*
 * Robolectric tests that open a door lock's screen from its tile on the main screen, read the
 * passcode list it fills, and follow the screens its buttons and rows start. openLock signs in
 * through Screens, swipes to the tile's page, clicks the tile and follows the started activity.
 * rowsWhenLoaded waits until the list's view model has no requests pending, then hands over to
 * rows, which builds every row and waits for the passcode rows' texts. The screens that follow are
 * checked through reactText, which reads the first text view of the started screen's content.
 */
package tw.com.galmevel.view

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tw.com.galmevel.view.fragment.PasscodeDetailFragment
import tw.com.galmevel.view.fragment.PasscodeListFragment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLThreadShadow::class, GLViewShadow::class], qualifiers = "w360dp-h1200dp",
    instrumentedPackages = ["tw.com.galmevel.view.GLView"])
class PasscodeTest {
    /**
     * Order 0 makes this rule the outer one, so it is set up before Screens signs in and torn down
     * after Screens closes its screens.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule(order = 1)
    val screens = Screens()

    private fun await(what: String, condition: () -> Boolean) = DataTest.await({ condition() }, what)

    /** A lock's screen from its tile on the main screen's page (0 Home, 1 Office). */
    private fun openLock(id: String, page: Int = 0, main: DeviceViewActivity = screens.signInFromLauncher()): DoorLockActivity {
        // The swipe comes first because Screens.tile looks only at the current page.
        Screens.swipeTo(main, page)
        Screens.tile(main, id).findViewById<View>(R.id.header_indicator_ctrl_view)!!.performClick()
        // follow waits for the intent the tile click started and opens it, so the cast fails if
        // any other screen was started.
        return screens.follow(main) as DoorLockActivity
    }

    /** Each row of the passcode list, built as the list builds it, with its texts once bound (on an io thread, then posted). */
    private fun rows(activity: DoorLockActivity): List<Pair<View, List<String>>> {
        val list = activity.findViewById<ListView>(R.id.passcode_listview)!!
        val adapter = list.adapter as PasscodeListFragment.SectionListViewAdapter
        // Passing null as the recycled view makes the adapter build a fresh view for each
        // position, without any layout pass of the list itself.
        val views = (0 until adapter.count).map { adapter.getView(it, null, list) }
        // Headers and cells without data are left out of the wait, since only passcode rows get
        // their texts from the asynchronous bind.
        val passcodeRows = adapter.cells.indices.filter { !adapter.cells[it].isHeader && adapter.cells[it].data != null }
        await("the rows bound") { passcodeRows.all { Screens.texts(views[it]).any(String::isNotEmpty) } }
        return views.map { it to Screens.texts(it) }
    }

    private fun rowsWhenLoaded(activity: DoorLockActivity): List<Pair<View, List<String>>> {
        val list = activity.findViewById<ListView>(R.id.passcode_listview)!!
        // Both conditions are needed, so the rows are not read while the view model still has
        // requests outstanding.
        await("the list") { list.adapter.count > 8 && activity.passcodeListFragment.viewModel.pendingRequests == 0 }
        return rows(activity)
    }

    private fun reactText(activity: Activity): String {
        // Both casts fail unless the started screen's root is a view group whose first child is a
        // TextView.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (root.getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun lockListsItsPasscodesAndSharesInSections() {
        val activity = openLock("401")
        val all = rowsWhenLoaded(activity).map { it.second }
        // The first text of each row serves as its title, so section headers are found by name
        // here.
        val titles = all.mapNotNull { it.firstOrNull() }
        assertTrue(all.toString(), titles.containsAll(listOf("Always", "Scheduled", "Recurring")))
        assertTrue(all.toString(), all.any { it.contains("Bob") && it.contains("Shared") })
        assertTrue(all.toString(), all.any { it.contains("carol") && it.contains("Pending") })
        assertTrue(all.toString(), all.any { it.contains("Family") && it.contains("#1234") })
        // Pending codes show as updating; removed codes are not asked for.
        assertTrue(all.toString(), all.any { it.contains("Delivery") && it.contains("Updating…") })
        assertTrue(all.toString(), all.none { it.contains("Old code") })
        // Section order is checked by position in the flattened texts; indexOf gives -1 for a
        // missing text, so a missing "Guest" makes the first comparison fail.
        val order = all.flatten()
        assertTrue(order.toString(), order.indexOf("Scheduled") < order.indexOf("Guest"))
        assertTrue(order.toString(), order.indexOf("Recurring") < order.indexOf("Cleaner"))
    }

    @Test
    fun aPasscodeOpensItsDetailAndItsDetailsOpenTheEditScreen() {
        val activity = openLock("401")
        val guest = rowsWhenLoaded(activity).first { it.second.contains("Guest") }.first
        guest.performClick()
        // Idling the main looper runs the click's posted fragment transaction, so the detail
        // fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag(DoorLockActivity.TAG_PASSCODE_DETAIL) as PasscodeDetailFragment
        val view = dialog.requireView()
        assertEquals("24680", view.findViewById<TextView>(R.id.passcode_info_passcode)!!.text.toString())
        assertEquals("Front Door Lock", view.findViewById<TextView>(R.id.device_info_name)!!.text.toString())
        view.findViewById<View>(R.id.passcode_info_detail_button)!!.performClick()

        val edit = (screens.follow(activity) as tw.com.galmevel.view.activity.RNEditPasscodeActivity)
        val text = reactText(edit)
        assertTrue(text, text.startsWith("editDoorLockPasscode"))
        assertTrue(text, text.contains("c3d4e5") && text.contains("controlPermission=true"))
        assertTrue(text, text.contains("isAccountLessSubscription=true"))
    }

    @Test
    fun addOpensTheAddScreenForTheLockKind() {
        val main = screens.signInFromLauncher()
        // Passing the same main screen lets the second lock below open from it, without a second
        // sign-in.
        val lock = openLock("401", main = main)
        rowsWhenLoaded(lock)
        lock.findViewById<View>(R.id.door_lock_add_passcode)!!.performClick()
        val add = reactText((screens.follow(lock) as tw.com.galmevel.view.activity.RNAddPasscodeActivity))
        assertTrue(add, add.startsWith("accessDoorLock") && add.contains("currentDeviceId=401"))
        assertTrue(add, add.contains("24680") && add.contains("isAccountLessSubscription=true"))

        // The second lock is on page 1, and its add button leads to a different add screen than
        // the first lock's.
        val power = openLock("402", 1, main)
        power.findViewById<View>(R.id.door_lock_add_passcode)!!.performClick()
        val text = reactText((screens.follow(power) as tw.com.galmevel.view.activity.RNAddPowerlockPasscodeActivity))
        assertTrue(text, text.startsWith("accessPowerLock") && text.contains("currentDeviceId=402"))
    }

    @Test
    fun lockSettingsOpenWithTheLocksState() {
        val lock = openLock("401")
        lock.findViewById<View>(R.id.door_lock_setting)!!.performClick()
        val text = reactText((screens.follow(lock) as tw.com.galmevel.view.activity.RNLockSettingActivity))
        assertTrue(text, text.startsWith("editLockSetting"))
        assertTrue(text, text.contains("deviceName=Front Door Lock") && text.contains("gatewayDeviceId=201"))
    }
}
