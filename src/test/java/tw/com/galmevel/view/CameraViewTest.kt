/*
 * Runs the older camera screen, CameraViewActivity for model "4" camera 101, under Robolectric.
 * openCamera reaches it from the tile after sign-in, and openLocalArchives and cloudRow go on to
 * the local tab's first day or to the newest cloud row. Tests play, download and delete archives,
 * switch between live and archive playback, and check the full-screen layout. Results are checked
 * against the requests that standIn reports and the _archives records on its server; local
 * archives are requested by their viewPath rather than their id. A screen opened for cloud
 * archives only is started directly from an intent.
 */
package tw.com.galmevel.view

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.TableRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tw.com.galmevel.view.view.BasicCameraPreviewViewImpl
import org.robolectric.shadows.ShadowAlertDialog

/** The older camera screen (model "4"): CameraViewActivity with its archive player and lists. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLThreadShadow::class, GLViewShadow::class], qualifiers = "w360dp-h1200dp",
    instrumentedPackages = ["tw.com.galmevel.view.GLView"])
class CameraViewTest {
    /**
     * The lower order makes standIn the outer rule, so its server is up before screens signs in.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule(order = 1)
    val screens = Screens()

    /**
     * Launches the given activity through screens with the caller's intent.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = screens.open(type, intent)

    private fun await(what: String, condition: () -> Boolean) = DataTest.await({ condition() }, what)

    /** The model "4" camera's screen, from its tile after sign-in. */
    private fun openCamera(): CameraViewActivity {
        val main = screens.signInFromLauncher()
        (Screens.tile(main, "101") as BasicCameraPreviewViewImpl).thumbnailView.performClick()
        return screens.follow(main) as CameraViewActivity
    }

    /** The camera's local tab with at least [count] archives on its first day, that day open. */
    private fun openLocalArchives(count: Int): CameraViewActivity {
        Screens.localNoon()
        val activity = openCamera()
        activity.localTab.performClick()
        // Waits until the first day group holds at least count archives, then opens that group.
        await("the local archives") { activity.archiveAdapter.groupCount > 0 && activity.archiveAdapter.getChildrenCount(0) >= count }
        activity.archiveList.expandGroup(0)
        return activity
    }

    /**
     * Local archives are requested by this viewPath from device 101's server record, not by their
     * id.
     */
    private fun viewPathOf(archiveId: String) = standIn.server.state().deviceRaw("101").getAsJsonArray("_archives")
        .map { it.asJsonObject }.first { it.get("id").asString == archiveId }.get("viewPath").asString

    private fun played(archiveId: String) = standIn.requested("archives/download", "archive_id=$archiveId")

    /** Opens the cloud list's "Galmevel" source and its newest date; the newest row there. */
    private fun cloudRow(activity: CameraViewActivity): Pair<MultiLevelArchiveViewAdapter.SecondLevelListView, TableRow> {
        // The cloud list uses the multi-level adapter, whose top groups are sources such as
        // "Galmevel".
        val adapter = activity.archiveAdapter as MultiLevelArchiveViewAdapter
        await("the cloud archives") { (0 until adapter.groupCount).any { adapter.getGroup(it) == "Galmevel" } }
        val group = (0 until adapter.groupCount).first { adapter.getGroup(it) == "Galmevel" }
        activity.archiveList.expandGroup(group)
        // Child 0 of the source group is itself an expandable list of dates; its group 0 is opened
        // and its first row is returned.
        val dates = adapter.getChildView(group, 0, true, null, activity.archiveList) as MultiLevelArchiveViewAdapter.SecondLevelListView
        dates.expandGroup(0)
        return dates to dates.expandableListAdapter.getChildView(0, 0, false, null, dates) as TableRow
    }

    @Test
    fun liveViewStarts() {
        val activity = openCamera()
        val before = GLThreadShadow.frames
        await("the live stream") { activity.cameraView.isLive }
        await("frames") { GLThreadShadow.frames > before + 3 }
        assertEquals(View.VISIBLE, activity.cameraView.visibility)
        assertEquals(View.GONE, activity.archivePlayer.visibility)
    }

    @Test
    fun cloudArchiveIsPlayedAndTheLiveTabReturnsToLive() {
        val activity = openCamera()
        val (dates, row) = cloudRow(activity)
        // In the open dates list, flat position 0 is date group 0's header and 1 is its first row.
        dates.performItemClick(row, 1, 0)
        // The row's tag is the archive id followed by "@" and further text, so the id is the part
        // before "@".
        val id = (row.tag as String).substringBefore("@")
        await("the archive") { played(id) && activity.archivePlayer.durationSec > 0 }
        assertTrue(standIn.requested("archive_id=$id", "from=galmevel"))
        assertEquals(View.GONE, activity.cameraView.visibility)
        assertEquals(View.VISIBLE, activity.archivePlayer.visibility)

        // The live tab stops archive playback and brings the stream back.
        activity.liveTab.performClick()
        await("the live stream") { activity.cameraView.isLive }
        assertEquals(View.GONE, activity.archivePlayer.visibility)
    }

    @Test
    fun cloudArchiveIsDownloaded() {
        val activity = openCamera()
        val (_, row) = cloudRow(activity)
        // The row's second cell is its download action, which asks before downloading.
        row.getChildAt(1).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        // The request's id is not known, so ids 0 to 2 are probed; firstNotNullOf throws if none
        // holds a request.
        val uri = shadowOf((0L..2L).firstNotNullOf { manager.getRequest(it) }).uri.toString()
        assertTrue(uri, uri.contains("archive_id=" + (row.tag as String).substringBefore("@")) && uri.contains("scope=CloudArchives"))
    }

    @Test
    fun localArchiveIsPlayedInFullScreenThenDeleted() {
        val activity = openLocalArchives(1)
        val adapter = activity.archiveAdapter
        val list = activity.archiveList
        val row = adapter.getChildView(0, 0, false, null, list)
        val id = row.tag as String
        // With group 0 open, flat position 1 is its first archive.
        list.performItemClick(row, 1, 0)
        // the camera is not reachable on the LAN, so its archive comes through the service
        val viewPath = viewPathOf(id)
        await("the local archive") { played(viewPath) && activity.archivePlayer.durationSec > 0 }
        assertTrue(standIn.requested("archive_id=$viewPath", "scope=LocalArchives"))

        // The record button toggles full screen here: it switches to landscape and hides the tabs.
        activity.archivePlayer.recordButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, activity.tabs.visibility)
        // 16:9 within the landscape screen: its height is the portrait width
        assertEquals(activity.screenWidth, activity.archivePlayer.layoutParams.height)
        // The second press leaves full screen and shows the tabs again.
        activity.archivePlayer.recordButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.tabs.visibility)

        // the selected row can be deleted with a long press
        adapter.getChildView(0, 0, false, null, list).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the deletion") {
            standIn.server.state().deviceRaw("101").getAsJsonArray("_archives").none { it.asJsonObject.get("id").asString == id }
        }
        // The rows are rebuilt from the adapter, and none may carry the deleted id as its tag.
        await("the list without it") { (0 until adapter.getChildrenCount(0)).none { adapter.getChildView(0, it, false, null, list).tag == id } }
    }

    @Test
    fun thePreviousButtonPlaysTheNextOlderLocalArchive() {
        val activity = openLocalArchives(2)
        val adapter = activity.archiveAdapter
        val list = activity.archiveList
        list.performItemClick(adapter.getChildView(0, 0, false, null, list), 1, 0)
        // The list gets a size and a layout before the previous button acts on it.
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        val older = adapter.getChildView(0, 1, false, null, list).tag as String
        activity.archivePlayer.prevButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The previous button selects the row below the played one, which is the older archive.
        assertEquals(older, adapter.selectedArchive)
        val viewPath = viewPathOf(older)
        await("the older archive") { played(viewPath) }
    }

    @Test
    fun deletedCameraShowsOnlyItsCloudArchives() {
        // The seed has no deleted model "4" camera: the extras DeviceViewActivity.startCameraViewActivity gives one.
        val activity = open(CameraViewActivity::class.java,
            Intent(app, CameraViewActivity::class.java).putExtra("cloud_archive_only", true).putExtra("snapshot", null as ByteArray?)
                .putExtra("device_id", "101").putExtra("device_name", "Living Room 360").putExtra("type", "own")
                .putExtra("active", true).putExtra("model_id", "4"))
        // cloudRow waits for the "Galmevel" source, so cloud archives are still listed on this
        // screen.
        cloudRow(activity)
        // Without live view or a local tab, the screen keeps only its cloud archives.
        assertEquals(View.GONE, activity.cameraView.visibility)
        assertEquals(View.GONE, activity.liveTab.visibility)
        assertEquals(View.GONE, activity.localTab.visibility)
        assertFalse(activity.cameraView.isLive)
    }
}
