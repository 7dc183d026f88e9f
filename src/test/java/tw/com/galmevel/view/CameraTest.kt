package tw.com.galmevel.view

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tw.com.galmevel.view.fragment.LiveViewFragment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLThreadShadow::class, GLViewShadow::class], qualifiers = "w360dp-h1200dp",
    instrumentedPackages = ["tw.com.galmevel.view.GLView"])
class CameraTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule(order = 1)
    val screens = Screens()

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = screens.open(type, intent)

    /** What the manifest's PicassoProvider does on a device: hands Picasso the app. */
    @org.junit.Before
    fun startPicasso() {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName("com.squareup.picasso.PicassoProvider") as Class<android.content.ContentProvider>).create()
    }

    private fun await(what: String, condition: () -> Boolean) = DataTest.await({ condition() }, what)

    /** The extras DeviceViewActivity.startCameraViewActivity gives. */
    private fun cameraIntent(type: Class<*>, id: String, name: String, model: String) =
        Intent(app, type).putExtra("cloud_archive_only", false).putExtra("snapshot", null as ByteArray?)
            .putExtra("device_id", id).putExtra("device_name", name).putExtra("type", "own")
            .putExtra("active", true).putExtra("model_id", model)

    private fun openLive(id: String = "102"): NewCameraViewActivity {
        val activity = open(NewCameraViewActivity::class.java, cameraIntent(NewCameraViewActivity::class.java, id, "Front Door Cam", "21"))
        val live = activity.liveViewFragment
        await("the live stream") { live.videoStarted && live.isLiveImage.visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun liveViewStartsAndASnapshotLandsInTheGallery() {
        val activity = openLive()
        val live = activity.liveViewFragment
        val before = GLThreadShadow.frames
        await("frames") { GLThreadShadow.frames > before + 3 }
        assertEquals(R.drawable.ic_live_2, shadowOf(live.isLiveImage.drawable).createdFromResId)

        val gallery = shadowOf(app.contentResolver)
        live.captureButton.performClick()
        await("the snapshot in the gallery") { gallery.insertStatements.isNotEmpty() }
        Thread.sleep(200)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.insertStatements.last().uri)
        assertEquals("image/jpeg", gallery.insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue("the image was written", gallery.deleteStatements.isEmpty())
    }

    private fun played(archiveId: String) =
        standIn.server.state().requests().any { it.contains("archives/download") && it.contains("archive_id=$archiveId") }

    @Test
    fun eventsAreListedAndOneIsPlayed() {
        val live = openLive().liveViewFragment
        await("the events") { (live.eventList.adapter?.itemCount ?: 0) > 0 }
        live.eventList.measure(0, 0); live.eventList.layout(0, 0, 1080, 2000)
        val row = live.eventList.findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<View>(R.id.event_view_image)!!.performClick()
        await("the event video") { played("c102-2") && live.videoStarted }
        assertEquals(R.drawable.ic_nonlive, shadowOf(live.isLiveImage.drawable).createdFromResId)
    }

    @Test
    fun cloudRecordingsAreListedPlayedAndDownloaded() {
        val activity = openLive()
        activity.viewPager.currentItem = 1
        val recordings = activity.recordingListFragment
        val adapter = { recordings.myAdapter }
        val cloud = { (0 until (adapter()?.groupCount ?: 0)).flatMap { g -> (0 until adapter().getChildrenCount(g)).map { g to it } }
            .firstOrNull { (g, c) -> (adapter().getChild(g, c) as org.json.JSONObject).has("id") } }
        await("the recordings") { cloud() != null }
        val (group, child) = cloud()!!
        val list = recordings.camera_archive_list
        list.expandGroup(group)
        val archive = adapter().getChild(group, child) as org.json.JSONObject
        val row = adapter().getChildView(group, child, false, null, list)
        row.findViewById<View>(R.id.cr_list_container)!!.performClick()
        await("the recording") { played(archive.getString("id")) && recordings.isPlaying }

        row.findViewById<View>(R.id.cr_list_action)!!.performClick()
        await("the download question") { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val manager = app.getSystemService(android.app.DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
        val request = (0L..2L).firstNotNullOf { shadowOf(manager).getRequest(it) }
        assertTrue(shadowOf(request).uri.toString().contains("archive_id=" + archive.getString("id")))
    }

    @Test
    fun pushToTalkStartsAndStops() {
        standIn.server.state().deviceRaw("102").addProperty("talk_available", "1")
        val live = openLive()
            .liveViewFragment
        await("the talk recorder") { live.talkRecorder != null }
        val down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        live.micButton.dispatchTouchEvent(down)
        await("talking") { live.talkingHint.visibility == View.VISIBLE }
        assertTrue(live.talkRecorder.isEnabled)
        val up = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0f, 0f, 0)
        live.micButton.dispatchTouchEvent(up)
        await("talking to stop") { live.talkingHint.visibility != View.VISIBLE }
        assertTrue(!live.talkRecorder.isEnabled)
    }
}
