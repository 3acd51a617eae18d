/*
 * Drives RootActivity through Robolectric the way the app would run: a normal start, a deep link
 * into the terms screen, the bottom navigation, the settings, and the passcode screens. Before
 * each test, freshProcess starts StubServers and resets Config's process-wide state. After each
 * test, shutDownBranch clears Branch's singleton, so no test sees another's token, passcode state
 * or session. Each helper that acts on the UI then advances the paused main looper by one second,
 * so that posted work has run before the asserts. Dialog contents are read through Robolectric's
 * latest-dialog shadows.
 */
package com.norvirel.idscangoifg

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norvirel.idscangoifg.fragments.AboutFragment
import com.norvirel.idscangoifg.fragments.ContactFragment
import com.norvirel.idscangoifg.fragments.SettingsFragment
import com.norvirel.idscangoifg.utils.Config
import io.branch.referral.Branch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The app's own jobs, each driven through RootActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the servers' settings are in place before the application starts
class AppJobsTest {

    /**
     * A getter rather than a stored value, so the application is only asked for once a test uses
     * it. With lazy loading on, that first request creates it, after freshProcess has started the
     * servers.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        stubserver.StubServers.start()
        // Config and the background listener are process-wide; each test starts as a new process would.
        Config.apiToken = null
        Config.pinScreen = 0
        // passcodeLockAfterBackground asserts that this turns true, so every test must start with
        // it false.
        Config.getInstance().passcodeEntered = false
    }

    /**
     * Runs after each test, pass or fail. invoke(null) calls shutDown as a static method, and
     * setting it accessible lets reflection reach it whatever its visibility.
     */
    @After
    fun shutDownBranch() {
        // Branch keeps its singleton across Robolectric's per-test applications.
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
    }

    /**
     * Moves the paused looper's clock forward one second and runs everything posted or delayed
     * within it. Anything delayed longer stays queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * setup() takes the activity through create, start, postCreate and resume and makes it
     * visible. A null intent gives Robolectric's default launch intent.
     */
    private fun launch(intent: Intent? = null): ActivityController<RootActivity> =
        Robolectric.buildActivity(RootActivity::class.java, intent).setup().also { idle() }

    /**
     * Setting the selected item acts as a tap on it. The idle lets the resulting fragment change
     * commit before the caller inspects it.
     */
    private fun nav(activity: Activity, id: Int) {
        activity.find<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
    }

    /**
     * The !! makes a missing view fail right at the lookup instead of at a later use.
     */
    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun Activity.text(id: Int) = find<TextView>(id).text.toString()

    /**
     * The app's fragments sit in fragmentPlace under the framework's own FragmentManager, so they
     * are looked up there. The result is null when nothing is shown.
     */
    @Suppress("DEPRECATION")
    private fun shown(activity: Activity) = activity.fragmentManager.findFragmentById(R.id.fragmentPlace)

    /**
     * FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case. Non-button
     * matches are skipped, and first throws NoSuchElementException when no button matches.
     */
    private fun click(activity: Activity, text: Int) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT)
        found.first { it is Button }.performClick()
        idle()
    }

    /**
     * Puts the pin's characters one by one into the four fields with these ids, in this order:
     * "1357" gives 1, 3, 5, 7. A pin shorter than four characters makes substring throw, and
     * characters past the fourth are ignored.
     */
    private fun typePin(screen: View, pin: String) {
        listOf(android.R.id.text1, android.R.id.text2, android.R.id.button1, android.R.id.button2)
            .forEachIndexed { i, id -> screen.find<EditText>(id).setText(pin.substring(i, i + 1)) }
        idle()
    }

    private fun lastAlert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test
    fun homeScreenShowsScanButtonsOnlyWithToken() {
        val without = launch().get()
        assertEquals(View.GONE, without.find<View>(R.id.scanButtonsContainer).visibility)
        assertEquals(app.getString(R.string.to_get_started_press_open_from_email),
            without.text(R.id.instructionsLabel))

        // Set before the second launch, which shows that the token is read when the activity
        // starts.
        Config.apiToken = "tok-1"
        val with = launch().get()
        assertEquals(View.VISIBLE, with.find<View>(R.id.scanButtonsContainer).visibility)
        assertEquals(app.getString(R.string.to_get_started_press_the_id_passport_button_below),
            with.text(R.id.instructionsLabel))
    }

    /** Deep link → Branch stand-in answers with the link's token → terms screen → answer. */
    private fun answerTerms(token: String, button: Int): RootActivity {
        // The token in the link's query is what the accept test later expects to find in
        // Config.apiToken.
        val root = launch(Intent(Intent.ACTION_VIEW, Uri.parse("idscango://open?token=$token")))
        val started = shadowOf(app)
        // Peeking does not consume the intent. The loop gives up when ++i reaches 200, after 199
        // waits of 100 ms, about 20 seconds.
        var i = 0
        while (started.peekNextStartedActivity()?.component?.className != TermsAndConditionsActivity::class.java.name) {
            assertTrue("terms screen never opened", ++i < 200)
            Thread.sleep(100)   // Branch's request runs on a real thread: the looper's clock keeps pace with it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // This replays the order Android uses when one activity covers another and then finishes:
        // root paused, terms created, root stopped; then terms paused, root restarted and resumed,
        // terms stopped and destroyed.
        root.pause()
        // nextStartedActivity consumes the terms intent, so the next one read after this call is
        // whatever the app starts afterwards.
        val terms = Robolectric.buildActivity(TermsAndConditionsActivity::class.java, started.nextStartedActivity).setup()
        root.stop()
        terms.get().find<View>(button).performClick()
        // The button itself must finish the terms screen; the test only replays the lifecycle
        // around it.
        assertTrue(terms.get().isFinishing)
        terms.pause()
        root.restart().resume()
        terms.stop().destroy()
        idle()
        return root.get()
    }

    @Test
    fun deepLinkTermsAccepted() {
        val root = answerTerms("tok-accept", R.id.acceptButton)
        assertEquals("tok-accept", Config.apiToken)
        assertEquals(View.VISIBLE, root.find<View>(R.id.scanButtonsContainer).visibility)
    }

    @Test
    fun deepLinkTermsDenied() {
        // A token that is already stored shows that denying clears it, not only that it refuses
        // the new one.
        Config.apiToken = "older"
        answerTerms("tok-deny", R.id.denyButton)
        assertNull(Config.apiToken)
        assertEquals(DeniedTermsAndConditionsActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun contactAndAboutFromBottomNav() {
        val root = launch().get()
        nav(root, R.id.action_contact)
        assertTrue(shown(root) is ContactFragment)
        assertEquals("info@company.example", root.text(R.id.emailLabel))
        nav(root, R.id.action_about)
        assertTrue(shown(root) is AboutFragment)
        assertEquals(View.VISIBLE, root.find<View>(R.id.bottom_navigation).visibility)
    }

    /**
     * The name must be in Config.regionList. getView with no view to reuse builds a new row, so
     * clicking it reaches only listeners set on the row itself, not an item-click listener on the
     * ListView.
     */
    private fun pickRegion(root: Activity, name: String) {
        root.find<View>(R.id.region_button).performClick()
        idle()
        val list = root.find<ListView>(R.id.regionSelectionListView)
        list.adapter.getView(Config.regionList.indexOf(name), null, list).performClick()
        idle()
    }

    @Test
    fun settingsSavedAndReadBackAfterRecreate() {
        // With a passcode already stored, turning the passcode switch on does not open the
        // set-passcode screen, which the next test shows happens when none is stored.
        app.getSharedPreferences("com.idscango.app", Context.MODE_PRIVATE).edit()
            .putString("com.idscango.app.passcode", "2468").commit()
        var root = launch()
        nav(root.get(), R.id.action_settings)
        assertTrue(shown(root.get()) is SettingsFragment)
        // Each switch is toggled once. After the recreate, frm and auth read false and passcode
        // reads true, so the first two were on and the third off before the clicks.
        for (id in listOf(R.id.frm_switch, R.id.auth_switch, R.id.passcode_switch)) {
            root.get().find<Switch>(id).performClick()
        }
        pickRegion(root.get(), "CANADA")
        assertTrue(shown(root.get()) is SettingsFragment)

        // recreate destroys and rebuilds the activity in the same application, so the checks below
        // see values read back from storage rather than kept in views.
        root = root.recreate().also { idle() }
        nav(root.get(), R.id.action_settings)
        val activity = root.get()
        assertFalse(activity.find<Switch>(R.id.frm_switch).isChecked)
        assertFalse(activity.find<Switch>(R.id.auth_switch).isChecked)
        assertTrue(activity.find<Switch>(R.id.passcode_switch).isChecked)
        assertEquals("CANADA", activity.text(R.id.region_button))

        // Picking the region that is already chosen clears the choice, and the second recreate
        // shows that the clearing is kept too.
        pickRegion(activity, "CANADA")
        assertNull(Config.getInstance().preselectedRegion)
        assertNotEquals("CANADA", activity.text(R.id.region_button))

        root = root.recreate().also { idle() }
        nav(root.get(), R.id.action_settings)
        assertNull(Config.getInstance().preselectedRegion)
        assertNotEquals("CANADA", root.get().text(R.id.region_button))
    }

    @Test
    fun passcodeSetAndConfirmedMismatchRefused() {
        val activity = launch().get()
        nav(activity, R.id.action_settings)
        // Turning the passcode on with none stored asks for one.
        activity.find<Switch>(R.id.passcode_switch).performClick()
        idle()
        assertEquals("Set a Passcode", activity.text(android.R.id.hint))
        typePin(activity.window.decorView, "1357")
        assertEquals("Verify Passcode", activity.text(android.R.id.hint))
        typePin(activity.window.decorView, "1357")
        assertEquals("1357", Config.getInstance().passcode)
        assertEquals("1357", activity.getSharedPreferences("com.idscango.app", Context.MODE_PRIVATE)
            .getString("com.idscango.app.passcode", null))

        // The two entries differ from each other, and neither is the stored 1357, so the app must
        // refuse them and keep the old passcode.
        click(activity, R.string.change_passcode)
        typePin(activity.window.decorView, "1111")
        typePin(activity.window.decorView, "2222")
        assertEquals("Wrong passcode", lastAlert().message.toString())
        assertEquals("1357", Config.getInstance().passcode)
        assertTrue(shown(activity) is SettingsFragment)
    }

    @Test
    fun passcodeLockAfterBackground() {
        // The passcode is enabled and stored before launch, so the lock rule is active from the
        // start.
        app.getSharedPreferences("com.idscango.app", Context.MODE_PRIVATE).edit()
            .putBoolean("com.idscango.app.passcodeEnabled", true)
            .putString("com.idscango.app.passcode", "4321").commit()
        val root = launch()
        // Drops what the launch itself started, so the check below sees only what the resume
        // starts.
        shadowOf(app).clearNextStartedActivities()
        root.pause()
        // Thread.sleep moves wall-clock time, not the paused looper's clock.
        Thread.sleep(1700)   // longer than the app's 1.5 s transition window: the app went to the background
        root.resume()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Passcode::class.java.name, intent.component!!.className)

        // The digit fields sit in a dialog, so the pin is typed into the latest dialog's window
        // and not into the activity's.
        val lock = Robolectric.buildActivity(Passcode::class.java, intent).setup()
        typePin(ShadowDialog.getLatestDialog().window!!.decorView, "9999")
        assertEquals(app.getString(R.string.incorrect_passcode), lastAlert().message.toString())
        // Dismissing the incorrect-passcode alert leaves the lock open for another try, as the
        // assert on isFinishing shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(lock.get().isFinishing)
        // The right pin finishes the lock and sets passcodeEntered, the flag that freshProcess
        // resets.
        typePin(ShadowDialog.getLatestDialog().window!!.decorView, "4321")
        assertTrue(lock.get().isFinishing)
        assertTrue(Config.getInstance().passcodeEntered)
    }
}
