package tw.com.galmevel.view

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test runs with this fixed screen width and height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class RuleTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * Its after() pauses, stops and destroys each screen opened through it, then disconnects the
     * websocket.
     */
    @get:Rule(order = 1)
    val screens = Screens()

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The default intent names only the class and carries no extras; Screens builds the screen,
     * sets it up and keeps its controller for teardown.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T = screens.open(type, intent)

    /** Opens the screen [from] just started for a result, with the request it was started with. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): Pair<T, Intent> =
        screens.follow(from).let { type.cast(it)!! to it.intent }

    /** Hands the finished screen's result back to the screen that started it. */
    private fun back(child: Activity, parent: Activity, request: Intent) {
        // Only a screen that has called finish has a final result to hand back.
        assertTrue(child.isFinishing)
        // Robolectric finds the request code the parent used with that intent and delivers the
        // child's code and data to the parent's onActivityResult.
        shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /**
     * Lets a Kotlin lambda serve as the DataTest.await condition, with what naming the wait.
     */
    private fun await(what: String, condition: () -> Boolean) = DataTest.await({ condition() }, what)

    /**
     * The !! makes a missing view fail at the lookup rather than at a later use.
     */
    private fun <V : View> Activity.v(id: Int): V = findViewById<V>(id)!!

    private fun rulesOfGroup(group: String): List<JsonObject> =
        standIn.server.state().rules().map { it.asJsonObject }.filter { it["group_id"].asString == group }

    @Before
    fun loadDevicesAndTemplates() {
        // The device list update must be accepted.
        assertTrue(doUpdateDeviceListThread.fire_update())
        doUpdateTriggerListThread.fire_update()
        doUpdateActionListThread.fire_update()
        // The pickers and setup screens read these lists, so every test waits until all three are
        // filled and the device update has finished.
        await("the device list and templates") {
            doUpdateDeviceListThread.get_device_list().length() > 0 && !doUpdateDeviceListThread.isUpdating() &&
                doUpdateTriggerListThread.get_trigger_list().length() > 0 && doUpdateActionListThread.get_action_list().length() > 0
        }
    }

    /** The extras EditRuleActivity gives the editor: the rule shown and its whole group. */
    private fun editorOf(group: String): EditRuleDetailActivity {
        // The first rule is the one shown; an empty group fails here.
        val rules = rulesOfGroup(group)
        return open(EditRuleDetailActivity::class.java, Intent(app, EditRuleDetailActivity::class.java)
            .putExtra("rule_data", rules[0].toString())
            .putExtra("rule_group_data", com.google.gson.JsonArray().also { a -> rules.forEach { a.add(it) } }.toString()))
    }

    /** Taps the template group [name] in a picker's row of icons. */
    private fun pickGroup(picker: Activity, list: Int, name: String) {
        // list is the id of the row of template icons.
        val icons = picker.v<android.view.ViewGroup>(list)
        // Icons arrive asynchronously; each is matched by the tag on its image_item view.
        await("the template icons") { (0 until icons.childCount).any { icons.getChildAt(it).findViewById<View>(R.id.image_item)?.tag == name } }
        (0 until icons.childCount).map { icons.getChildAt(it) }.first { it.findViewById<View>(R.id.image_item)?.tag == name }.performClick()
    }

    /**
     * Taps the option whose text is text in the settings list, then opens the setup screen this
     * starts and returns it with its request for back.
     */
    private fun <T : Activity> pickOption(picker: Activity, settings: Int, text: String, setup: Class<T>): Pair<T, Intent> {
        val options = picker.v<LinearLayout>(settings)
        // The safe cast skips children that are not text views.
        await("the template options") { (0 until options.childCount).any { (options.getChildAt(it) as? TextView)?.text == text } }
        (0 until options.childCount).map { options.getChildAt(it) }.first { (it as? TextView)?.text == text }.performClick()
        // follow waits until the picker has started a screen.
        return follow(picker, setup)
    }

    /**
     * Builds a rule in AddRuleActivity: the door-open trigger and a notify action on a chosen
     * camera, then saves it.
     */
    @Test
    fun aRuleIsCreatedThroughTheWhenAndThenPickers() {
        val editor = open(AddRuleActivity::class.java)

        editor.v<View>(R.id.when_img).performClick()
        val (whenPicker, whenRequest) = follow(editor, AddRuleWhenActivity::class.java)
        val (whenSetup, setupRequest) = pickOption(whenPicker, R.id.trigger_settings, "Door opens", AddRuleWhenSetupActivity::class.java)
        whenSetup.v<View>(R.id.next).performClick()
        // Results return innermost first: the setup's result reaches the picker, which then
        // finishes with its own result to the editor.
        back(whenSetup, whenPicker, setupRequest)
        back(whenPicker, editor, whenRequest)
        // The when line shows the chosen template's sentence.
        assertTrue(editor.v<TextView>(R.id.`when`).text.contains("When the door opens"))

        editor.v<View>(R.id.then_img).performClick()
        val (thenPicker, thenRequest) = follow(editor, AddRuleThenActivity::class.java)
        val (thenSetup, thenSetupRequest) = pickOption(thenPicker, R.id.action_settings, "Notify", AddRuleThenSetupActivity::class.java)
        val cameras = thenSetup.v<Spinner>(R.id.action_device)
        // Selects by the spinner's label; first throws if no item has it.
        cameras.setSelection((0 until cameras.count).first { cameras.getItemAtPosition(it) == "Living Room 360" })
        // Runs the posted selection callback so the screen registers the camera before next reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        thenSetup.v<View>(R.id.next).performClick()
        back(thenSetup, thenPicker, thenSetupRequest)
        back(thenPicker, editor, thenRequest)
        // One notify action gives one row.
        assertEquals(1, editor.v<LinearLayout>(R.id.then_data).childCount)

        // The rule count before the save, so exactly one addition can be checked.
        val before = standIn.server.state().rules().size()
        shadowOf(editor).clickMenuItem(R.id.menu_action_done)
        await("the save") { editor.isFinishing }
        // The editor's result asks its caller to reload with reset_rule.
        assertTrue(shadowOf(editor).resultIntent.getBooleanExtra("reset_rule", false))

        val rules = standIn.server.state().rules()
        assertEquals(before + 1, rules.size())
        // The test takes the last stored rule as the new one.
        val added = rules[rules.size() - 1].asJsonObject
        assertEquals("t1", added["trigger"].asJsonObject["id"].asString)
        assertEquals("301", added["trigger"].asJsonObject["device_id"].asString)
        // The door template's fixed value, not the empty text of its hidden threshold field.
        assertEquals("1", added["trigger"].asJsonObject["value"].asString)
        assertEquals("a1", added["action"].asJsonObject["id"].asString)
        assertEquals("101", added["action"].asJsonObject["device_id"].asString)
        // The new rule sits alone in its own group.
        assertEquals(1, rulesOfGroup(added["group_id"].asString).size)
    }

    /**
     * Group 1 holds two rules; dropping the second action row and renaming the group must delete
     * that rule and rename the one left.
     */
    @Test
    fun removingAnActionAndRenamingARuleGroupIsSaved() {
        val editor = editorOf("1")
        val rows = editor.v<LinearLayout>(R.id.then_data)
        assertEquals(2, rows.childCount)
        val second = rows.getChildAt(1) as android.view.ViewGroup
        // The last child of the row removes it.
        second.getChildAt(second.childCount - 1).performClick()
        editor.v<EditText>(R.id.description_text).setText("Door opens: notify")

        // Out of the service's reach the save fails and the screen stays, to be saved again.
        val root = System.getProperty("galmevel.site_root")
        // Nothing is expected to answer on loopback port 9.
        System.setProperty("galmevel.site_root", "http://127.0.0.1:9")
        shadowOf(editor).clickMenuItem(R.id.menu_action_done)
        // The failed save is seen through the generic error toast.
        await("the failed save") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == app.getString(R.string.oops_something_error) }
        assertTrue(!editor.isFinishing)
        // root must be non-null here, since setProperty rejects a null value.
        System.setProperty("galmevel.site_root", root)

        shadowOf(editor).clickMenuItem(R.id.menu_action_done)
        await("the save") { editor.isFinishing }

        val left = rulesOfGroup("1")
        // Only rule 1 is left in group 1.
        assertEquals(listOf("1"), left.map { it["id"].asString })
        assertEquals("Door opens: notify", left[0]["name"].asString)
    }

    /**
     * Under a Dutch locale, where the decimal separator is a comma, the picked point must still be
     * written with points.
     */
    @Test
    fun aLocationTriggerIsPickedOnTheMapAndWrittenWithADecimalPoint() {
        val locale = java.util.Locale.getDefault()
        // The default locale is shared by every test, so finally restores it.
        java.util.Locale.setDefault(java.util.Locale("nl", "NL"))
        try {
            val template = doUpdateTriggerListThread.get_trigger_data("t6")
            val setup = open(AddRuleWhenSetupActivity::class.java, Intent(app, AddRuleWhenSetupActivity::class.java)
                .putExtra("trigger_data", template.toString()).putExtra("trigger_threshold", "25.03,121.56"))
            // The preview map loads asynchronously.
            await("the preview map") { setup.googleMap != null }
            assertEquals(25.03, setup.googleMap.cameraPosition.target.latitude, 1e-9)

            // A tap on the map fragment's view opens LocationMapActivity for a result.
            setup.supportFragmentManager.findFragmentById(R.id.map)!!.requireView().performClick()
            val (picker, request) = follow(setup, LocationMapActivity::class.java)
            await("the map") { picker.map != null }
            picker.map.click(LatLng(25.0478, 121.5319))
            picker.v<View>(R.id.doneButton).performClick()
            back(picker, setup, request)

            setup.v<View>(R.id.next).performClick()
            // Both values get six decimals with points: 25.0478 gives 25.047800 and 121.5319 gives
            // 121.531900, joined by a comma.
            assertEquals("25.047800,121.531900", shadowOf(setup).resultIntent.getStringExtra("selected_trigger_threshold"))
        } finally {
            java.util.Locale.setDefault(locale)
        }
    }

    private fun group(id: String) = standIn.server.state().groups().map { it.asJsonObject }.first { it["id"].asString == id }

    /**
     * Arms group 1, sets an auto-arm period of 22:00 to 06:30 and leaves the front door out.
     */
    @Test
    fun aGroupIsArmedWithAnAutoArmPeriodAndADeviceLeftOut() {
        val arm = open(ArmActivity::class.java, Intent(app, ArmActivity::class.java).putExtra("group_id", "1"))
        arm.v<View>(R.id.group_arm_switch).performClick()
        // Waits for the stored armed flag and for the progress bar to clear.
        await("the arm") { group("1")["armed"].asString == "1" && !arm.isProgressBarShowing }

        arm.v<View>(R.id.group_arm_auto_control_set_time_switch).performClick()
        val (times, request) = follow(arm, ArmSetTimeActivity::class.java)
        // The turn-on time starts at hour 22.
        assertEquals(22, times.v<android.widget.TimePicker>(R.id.auto_turn_on_time).hour)
        times.v<android.widget.TimePicker>(R.id.auto_turn_off_time).apply { hour = 6; minute = 30 }
        shadowOf(times).clickMenuItem(R.id.menu_action_done)
        back(times, arm, request)
        // The period is stored as two zero-padded times with a dash: 22:00-06:30.
        await("the period") { group("1")["arm_period"].asString == "22:00-06:30" }
        await("the period shown") { arm.v<TextView>(R.id.group_arm_auto_control_set_time_desc).text.endsWith("06:30") }

        val devices = arm.v<LinearLayout>(R.id.devices)
        // The row holding a text view that reads Front Door; its last child is the device's
        // toggle.
        val frontDoor = (0 until devices.childCount).map { devices.getChildAt(it) }
            .filterIsInstance<android.view.ViewGroup>().first { row -> (0 until row.childCount).any { (row.getChildAt(it) as? TextView)?.text == "Front Door" } }
        frontDoor.getChildAt(frontDoor.childCount - 1).performClick()
        // Device 301 is stored with armactive 0 once left out.
        await("the device left out") { standIn.server.state().deviceRaw("301")["armactive"].asString == "0" }
    }

    @Test
    fun anActionGroupIsCreatedAndAnotherRenamed() {
        // The user is set as keyholder before the screens open.
        UserData.set_user_data(org.json.JSONObject().put("keyholder", "1"))
        // ActionActivity's "+": an empty id and no data make a new group.
        val creator = open(EditActionDetailActivity::class.java, Intent(app, EditActionDetailActivity::class.java)
            .putExtra("action_group_id", "").putExtra("action_group_data", ""))
        creator.v<View>(R.id.then_img).performClick()
        val (thenPicker, thenRequest) = follow(creator, AddRuleThenActivity::class.java)
        // The Lock option appears only after its template group is picked.
        pickGroup(thenPicker, R.id.actions, "Door lock")
        val (thenSetup, setupRequest) = pickOption(thenPicker, R.id.action_settings, "Lock", AddRuleThenSetupActivity::class.java)
        thenSetup.v<View>(R.id.next).performClick()
        back(thenSetup, thenPicker, setupRequest)
        back(thenPicker, creator, thenRequest)
        // The group ids before the save, so the new group is the one not among them.
        val groups = standIn.server.state().rules().map { it.asJsonObject["group_id"].asString }.toSet()
        shadowOf(creator).clickMenuItem(R.id.menu_action_done)
        await("the new group") { creator.isFinishing }
        assertTrue(shadowOf(creator).resultIntent.getBooleanExtra("reset_action", false))
        // single fails unless exactly one rule lies in a group that is new.
        val added = standIn.server.state().rules().map { it.asJsonObject }.single { it["group_id"].asString !in groups }
        // The new rule's trigger is t5, although only an action was picked here.
        assertEquals("t5", added["trigger"].asJsonObject["id"].asString)
        assertEquals("a4", added["action"].asJsonObject["id"].asString)
        assertEquals("401", added["action"].asJsonObject["device_id"].asString)

        // Group 4's rules, passed to the details screen as its data.
        val group = com.google.gson.JsonArray().also { a -> rulesOfGroup("4").forEach { a.add(it) } }
        val details = open(EditActionActivity::class.java, Intent(app, EditActionActivity::class.java)
            .putExtra("action_group_id", "4").putExtra("action_group_data", group.toString()))
        assertEquals("Leave home", details.v<TextView>(R.id.description).text.toString())
        shadowOf(details).clickMenuItem(R.id.menu_action_edit)
        val (editor, editRequest) = follow(details, EditActionDetailActivity::class.java)
        // Each of group 4's two rules shows as one row.
        assertEquals(2, editor.v<LinearLayout>(R.id.then_data).childCount)
        editor.v<EditText>(R.id.description_text).setText("Going out")
        shadowOf(editor).clickMenuItem(R.id.menu_action_done)
        await("the edit") { editor.isFinishing }
        // Handing the edit result back finishes the details screen too.
        back(editor, details, editRequest)
        assertTrue(details.isFinishing)
        // The new name is written to both rules of the group.
        assertEquals(listOf("Going out", "Going out"), rulesOfGroup("4").map { it["name"].asString })
    }

    @Test
    fun aRuleIsSwitchedOffFromItsDetails() {
        UserData.set_user_data(org.json.JSONObject().put("keyholder", "1"))
        // Status 1 marks the rule as on before the tap.
        val rule = rulesOfGroup("5")[0]
        assertEquals("1", rule["status"].asString)
        // RuleActivity's extras: the rule, its group and the title of the section it was in.
        val details = open(EditRuleActivity::class.java, Intent(app, EditRuleActivity::class.java)
            .putExtra("rule_data", rule.toString())
            .putExtra("rule_group_data", com.google.gson.JsonArray().also { it.add(rule) }.toString())
            .putExtra("rule_type", "My rules"))
        assertEquals("Power switch schedule", details.v<TextView>(R.id.description).text.toString())

        details.v<View>(R.id.status_icon).performClick()
        await("the switch-off") { rulesOfGroup("5")[0]["status"].asString == "0" }
    }
}
