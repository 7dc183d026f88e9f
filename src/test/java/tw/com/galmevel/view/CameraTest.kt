/*
 * Runs the camera screen (NewCameraViewActivity) under Robolectric, from the launcher's sign-in
 * through to its live view, events, clips, cloud and SD card recordings, push-to-talk and
 * settings. openLive signs in, taps camera 102's tile and waits for the stream, and openSettings
 * goes one step further through the bar's menu. Results are checked in two ways: against the
 * requests that standIn reports, and against the device records held by its server's state. The
 * helpers await each asynchronous step before the next one acts, and results that Robolectric does
 * not hand back between screens are passed on with receiveResult.
 */
package tw.com.galmevel.view

import android.app.Activity
import android.view.ViewGroup
import android.content.DialogInterface
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONObject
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
import tw.com.galmevel.view.activity.SdcardActivity
import tw.com.galmevel.view.view.BasicCameraPreviewViewImpl

/**
 * A camera's screen as the launcher reaches it: sign-in, then the camera's tile on the main screen;
 * the rules of its settings form: exclusive picks, command buttons, extra pages, the Wi-Fi search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLThreadShadow::class, GLViewShadow::class], qualifiers = "w360dp-h1200dp",
    instrumentedPackages = ["tw.com.galmevel.view.GLView"])
class CameraTest {
    /**
     * The lower order makes standIn the outer rule, so it is set up before screens and torn down
     * after it; screens can then sign in against its server.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * A getter, so each read returns the application of the test that is running rather than one
     * captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule(order = 1)
    val screens = Screens()

    /** Spinners tell their listener of a selection as on a device: only when it changes. */
    @org.junit.Before
    fun realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun disconnect() {
        // The property is JVM-wide, so it is cleared after each test to keep it from reaching
        // other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /**
     * Puts the description first so callers can pass the condition as a trailing lambda;
     * DataTest.await takes them in the other order.
     */
    private fun await(what: String, condition: () -> Boolean) = DataTest.await({ condition() }, what)

    /** Signs in from the launcher and taps the camera's tile on the first group page. */
    private fun openLive(id: String = "102"): NewCameraViewActivity {
        val main = screens.signInFromLauncher()
        (Screens.tile(main, id) as BasicCameraPreviewViewImpl).thumbnailView.performClick()
        // screens.follow returns the activity that the tap started; the cast fails if the tile
        // opened some other screen.
        val activity = screens.follow(main) as NewCameraViewActivity
        val live = activity.liveViewFragment
        // The helper returns only once the video has started and the live badge shows, so tests
        // can act on a running stream straight away.
        await("the live stream") { live.videoStarted && live.isLiveImage.visibility == View.VISIBLE }
        return activity
    }

    /** Picks an entry of the menu on the camera screen's bar and opens the screen it starts. */
    private fun menu(camera: NewCameraViewActivity, item: Int): Activity {
        // Work already posted to the main thread runs first, so the bar is settled before its item
        // is triggered.
        shadowOf(Looper.getMainLooper()).idle()
        // performIdentifierAction returns false when no menu item with that id handled the call,
        // so a missing entry fails here rather than at the cast.
        assertTrue(camera.navigationBar.toolbar.menu.performIdentifierAction(item, 0))
        return screens.follow(camera)
    }

    @Test
    fun liveViewStartsAndASnapshotLandsInTheGallery() {
        val activity = openLive()
        val live = activity.liveViewFragment
        // The count is read after the stream is up, so only frames drawn later count; more than
        // three new ones shows that drawing goes on rather than stopping after one frame.
        val before = GLThreadShadow.frames
        await("frames") { GLThreadShadow.frames > before + 3 }
        assertEquals(R.drawable.ic_live_2, shadowOf(live.isLiveImage.drawable).createdFromResId)

        // The shadow content resolver records each insert and delete, so the gallery write can be
        // checked without real storage.
        val gallery = shadowOf(app.contentResolver)
        live.captureButton.performClick()
        await("the snapshot in the gallery") { gallery.insertStatements.isNotEmpty() }
        // The pause lets the save finish after its first insert; an empty delete list then shows
        // the inserted entry was not removed again.
        Thread.sleep(200)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.insertStatements.last().uri)
        assertEquals("image/jpeg", gallery.insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue("the image was written", gallery.deleteStatements.isEmpty())
    }

    /**
     * True once standIn reports a request to archives/download carrying archive_id set to this id.
     */
    private fun played(archiveId: String) = standIn.requested("archives/download", "archive_id=$archiveId")

    @Test
    fun eventsAreListedUnderTheLiveViewAndOneIsPlayed() {
        val live = openLive().liveViewFragment
        // A view holder exists only for a row that has been bound, so this waits until at least
        // two rows are listed; the row at position 1 is expected to play archive c102-2.
        await("the events on screen") { live.eventList.findViewHolderForAdapterPosition(1) != null }
        val row = live.eventList.findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<View>(R.id.event_view_image)!!.performClick()
        // the badge is posted after the first frame
        await("the event video with its playback badge") { played("c102-2") && live.videoStarted
            && shadowOf(live.isLiveImage.drawable).createdFromResId == R.drawable.ic_nonlive }
    }

    @Test
    fun thePlayButtonPlaysTheClipTheLiveViewNames() {
        val live = openLive().liveViewFragment
        assertEquals(View.VISIBLE, live.playButton.visibility)
        live.playButton.performClick()
        // The clip counts as played once its download from audios/2 was requested; no sound output
        // is checked.
        await("the clip") { standIn.requested("audios/2/download") }
    }

    @Test
    fun aRenameInTheSettingsComesBackInTheTitle() {
        val camera = openLive()
        val settings = menu(camera, R.id.menu_camera_settings) as CameraSettingsActivity
        // The form fills in asynchronously, so the test waits for its "name" parameter before
        // editing that parameter's EditText.
        await("the settings") { settings.paramList.any { it.key == "name" } }
        (settings.paramList.first { it.key == "name" }.widget as EditText).setText("Porch Cam")
        shadowOf(settings).clickMenuItem(R.id.menu_action_done)
        // Finishing follows the save, so the server's record for device 102 can be read straight
        // after.
        await("the save") { settings.isFinishing }
        assertEquals("Porch Cam", standIn.server.state().deviceRaw("102").get("name").asString)
        // Robolectric does not deliver the settings screen's result to the camera screen by
        // itself, so it is handed over here; the title must then come from that result.
        shadowOf(camera).receiveResult(settings.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertEquals("Porch Cam", camera.supportActionBar!!.title)
    }

    @Test
    fun theServicePlansOpenFromTheMenu() {
        val services = menu(openLive(), R.id.menu_camera_services) as ServiceListActivity
        await("the plans") { Screens.texts(services.findViewById(R.id.services)!!).contains("3-day cloud recording") }
    }

    /**
     * Total recordings over all day groups: for example, groups of 2 and 1 children give 3.
     */
    private fun SdcardActivity.recordings() = (0 until adapter.groupCount).sumOf { adapter.getChildrenCount(it) }

    /** Listed once after leaving and coming back, twice in a row too; "newer" from a day's first goes to the newer day's last. */
    @Test
    fun sdCardRecordingsAreListedAndSteppedThrough() {
        Screens.localNoon()
        // The device_info extra carries the camera's JSON, here with firmware 3.9.0.
        val sd = menu(openLive(), R.id.menu_camera_sdcard) as SdcardActivity
        assertTrue(sd.intent.getStringExtra("device_info")!!.contains("\"firmware\":\"3.9.0\""))
        // A hidden spinner and three recordings together mean the first listing is complete.
        await("the recordings") { sd.recordings() == 3 && sd.spinner.visibility == View.GONE }
        // LocalArchives requests made so far, so the wait below can tell a new listing from the
        // first.
        val asked = standIn.server.state().requests().count { it.contains("LocalArchives") }
        repeat(2) { // the second time before the list of the first return lands
            // Pausing and resuming through the instrumentation runs the real lifecycle callbacks,
            // which list the recordings again.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(sd)
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(sd)
        }
        // A count above the earlier one proves a new request was sent; three recordings shows that
        // overlapping replies did not pile up.
        await("the recordings again") { standIn.server.state().requests().count { it.contains("LocalArchives") } > asked && sd.recordings() == 3 && sd.spinner.visibility == View.GONE }
        // The pause and idle let any late reply land, so a list appended twice (say 6 instead of
        // 3) would fail the check below.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, sd.recordings())

        val adapter = sd.adapter
        // Group 1 is the older day; its first child is played, and "next" is expected to move to
        // group 0's last child: with two children there, index 1.
        sd.recordingList.expandGroup(1)
        adapter.getChildView(1, 0, false, null, sd.recordingList).findViewById<View>(R.id.cr_list_container)!!.performClick()
        await("the recording") { sd.cameraView.findViewById<View>(R.id.next_video_button) != null }
        sd.cameraView.findViewById<View>(R.id.next_video_button)!!.performClick()
        await("the newer one") { sd.selectedGroupIndex == 0 }
        val last = adapter.getChildrenCount(0) - 1
        assertEquals(last, sd.selectedChildIndex)
        // The file name is the last path segment of viewPath, and it must appear in the
        // LocalArchives download request.
        val file = (adapter.getChild(0, last) as JSONObject).getString("viewPath").substringAfterLast('/')
        await("it to play") { standIn.requested("archives/download", "scope=LocalArchives", file) }
    }

    @Test
    fun aCameraWithoutRecordingsSaysSo() {
        // Gson's add replaces any existing _archives, so device 102 is listed with none before the
        // screen opens.
        standIn.server.state().deviceRaw("102").add("_archives", com.google.gson.JsonArray())
        val camera = openLive()
        // Page 1 of the view pager holds the recordings fragment.
        camera.viewPager.currentItem = 1
        val recordings = camera.recordingListFragment
        await("the empty page") { recordings.noCrText.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.NoCloudRecordings), recordings.noCrText.text.toString())
        assertEquals(R.drawable.ic_no_cr, shadowOf(recordings.noCrImage.drawable).createdFromResId)
    }

    @Test
    fun cloudRecordingsAreListedPlayedAndDownloaded() {
        val activity = openLive()
        activity.viewPager.currentItem = 1
        val recordings = activity.recordingListFragment
        // A lambda, so each call reads the fragment's current adapter; the adapter is null until
        // the list loads, hence the safe calls below.
        val adapter = { recordings.myAdapter }
        // Scans every (group, child) pair and returns the first whose JSON has an "id", or null
        // while none is listed.
        val cloud = { (0 until (adapter()?.groupCount ?: 0)).flatMap { g -> (0 until adapter().getChildrenCount(g)).map { g to it } }
            .firstOrNull { (g, c) -> (adapter().getChild(g, c) as org.json.JSONObject).has("id") } }
        await("the recordings") { cloud() != null }
        val (group, child) = cloud()!!
        val list = recordings.camera_archive_list
        list.expandGroup(group)
        val archive = adapter().getChild(group, child) as org.json.JSONObject
        // The row is built straight from the adapter, and clicking its container is expected to
        // start playback.
        val row = adapter().getChildView(group, child, false, null, list)
        row.findViewById<View>(R.id.cr_list_container)!!.performClick()
        await("the recording") { played(archive.getString("id")) && recordings.isPlaying }

        // The latest dialog is noted first, so the wait can tell a newly shown question from an
        // older dialog.
        val before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        row.findViewById<View>(R.id.cr_list_action)!!.performClick()
        await("the download question") { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before }
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work queued by the positive button, which includes enqueuing the
        // download.
        shadowOf(Looper.getMainLooper()).idle()
        val manager = app.getSystemService(android.app.DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
        // The id the download manager gave the request is not known, so ids 0 to 2 are probed;
        // firstNotNullOf throws if none of them holds a request.
        val request = (0L..2L).firstNotNullOf { shadowOf(manager).getRequest(it) }
        assertTrue(shadowOf(request).uri.toString().contains("archive_id=" + archive.getString("id")))
    }

    /** Leaving the recordings for the live page and coming back lists them again. */
    @Test
    fun recordingsAreListedAgainAfterTheLivePage() {
        val camera = openLive()
        val recordings = camera.recordingListFragment
        // Listed means the spinner is not showing and at least one group is in the adapter.
        val listed = { recordings.loading_spinner.visibility != View.VISIBLE && recordings.myAdapter.groupCount > 0 }
        camera.viewPager.currentItem = 1
        await("the recordings") { listed() }
        camera.viewPager.currentItem = 0
        // The idle lets leaving the recordings page take effect before the test returns to it.
        shadowOf(Looper.getMainLooper()).idle()
        camera.viewPager.currentItem = 1
        await("the recordings again") { listed() }
    }

    /** A camera screen made anew (as after a restore) lists its recordings on its restored page. */
    @Test
    fun aRecreatedCameraScreenListsItsRecordings() {
        // recreate returns the new activity instance; the old one is not used after this.
        val camera = screens.recreate(openLive()) as NewCameraViewActivity
        shadowOf(Looper.getMainLooper()).idle()
        camera.viewPager.currentItem = 1
        // Elvis binds tighter than ">", so a null adapter counts as zero groups and the wait goes
        // on.
        await("the recordings") { camera.recordingListFragment.isAdded && camera.recordingListFragment.myAdapter?.groupCount ?: 0 > 0 }
    }

    /** The talk recorder that leaving the live page releases is there again on coming back. */
    @Test
    fun pushToTalkIsReadyAgainAfterTheRecordingsPage() {
        val camera = openLive()
        val live = camera.liveViewFragment
        await("the talk recorder") { live.talkRecorder != null }
        camera.viewPager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        // Right after the page switch and an idle, the recorder is already released.
        assertTrue(live.talkRecorder == null)
        camera.viewPager.currentItem = 0
        await("the talk recorder again") { live.talkRecorder != null }
    }

    @Test
    fun pushToTalkStartsAndStops() {
        val live = openLive().liveViewFragment
        assertEquals(View.VISIBLE, live.micButton.visibility)
        await("the talk recorder") { live.talkRecorder != null }
        // The arguments are down time, event time, action, x, y and meta state; the point (0, 0)
        // lies within the button.
        val down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        live.micButton.dispatchTouchEvent(down)
        await("talking") { live.talkingHint.visibility == View.VISIBLE }
        val up = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0f, 0f, 0)
        live.micButton.dispatchTouchEvent(up)
        // Lifting the touch ends talking, and the hint is hidden again.
        await("talking to stop") { live.talkingHint.visibility != View.VISIBLE }
    }

    /** The settings row showing this text (a tap is a touch down and up on it). */
    private fun CameraSettingsActivity.row(text: String): View {
        val form = findViewById<ViewGroup>(R.id.camera_settings)!!
        // Looks only at the form's direct children; first throws NoSuchElementException when no
        // row shows the text.
        return (0 until form.childCount).map { form.getChildAt(it) }.first { row -> Screens.texts(row).contains(text) }
    }

    /** The settings form of the front door camera, from its screen's menu. */
    private fun openSettings(): CameraSettingsActivity {
        val activity = menu(openLive(), R.id.menu_camera_settings) as CameraSettingsActivity
        // The "name" parameter is taken as the sign that the form has loaded.
        await("the settings") { activity.paramList.any { it.key == "name" } }
        return activity
    }

    @Test
    fun aPickThatExcludesOthersUnchecksThemAndIsSaved() {
        val activity = openSettings()
        val spinner = activity.paramList.first { it.key == "detect_types" }.widget as MultiSpinner
        // The MultiSpinner keeps its picks in its tag as comma-joined values.
        assertEquals("motion,person", spinner.tag)
        spinner.performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        // Item 3 is the exclusive pick: choosing it sets the tag to "off" and unchecks items 0 and
        // 1.
        list.performItemClick(list.adapter.getView(3, null, list), 3, 3)
        assertEquals("off", spinner.tag)
        assertTrue(!list.isItemChecked(0) && !list.isItemChecked(1) && list.isItemChecked(3))
        // The dialog is closed before saving, so the done item acts on the form and not on an open
        // picker.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        shadowOf(activity).clickMenuItem(R.id.menu_action_done)
        await("the save") { activity.isFinishing }
        // The value the server stored is read back from device 102's _settings entry keyed
        // detect_types.
        val saved = standIn.server.state().deviceRaw("102").getAsJsonArray("_settings").map { it.asJsonObject }
            .first { it.get("key").asString == "detect_types" }
        assertEquals("off", saved.get("value").asString)
    }

    @Test
    fun aButtonSettingRunsItsCommand() {
        val activity = openSettings()
        Screens.touch(activity.row("Format SD card"))
        // The command is sent only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Done once the format_sd command was requested and a dialog showing the Succeed text is
        // up.
        await("the result") { standIn.requested("devices/102/command/format_sd") && ShadowAlertDialog.getLatestAlertDialog().isShowing &&
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.contains(app.getString(R.string.Succeed)) == true }
    }

    @Test
    fun anExtraPageOpensInTheWebPage() {
        val activity = openSettings()
        Screens.touch(activity.row("Advanced settings"))
        // The intent the tap started is read from the settings screen's shadow; nothing is
        // launched.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component!!.className)
        // The extra page's URL names the camera by index and carries the API key.
        assertTrue(next.getStringExtra("URL")!!.contains("/camera_advanced?camera_index=102&api_key="))
    }

    @Test
    fun aWifiNetworkIsPickedFromTheSearch() {
        val activity = openSettings()
        Screens.touch(activity.row(app.getString(R.string.SearchWiFi)))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The search screen is opened with the very intent the settings form started, so it sees
        // the same extras.
        val search = screens.open(SearchWirelessActivity::class.java, started.intent)
        await("the networks") { Screens.texts(search.findViewById<View>(R.id.wireless_list)!!).contains("Neighbour-5G") }
        val list = search.findViewById<ViewGroup>(R.id.wireless_list)!!
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { r -> Screens.texts(r).contains("Neighbour-5G") }
        row.performClick()
        search.findViewById<View>(R.id.done)!!.performClick()
        val result = shadowOf(search)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The search screen's result is handed back by hand, and the idle lets the form update
        // before its SSID field is read.
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Neighbour-5G", (activity.paramList.first { it.key == "wireless_ssid" }.widget as EditText).text.toString())
    }
}
