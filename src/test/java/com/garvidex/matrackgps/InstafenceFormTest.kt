/*
 * Runs HomeActivity and its instafence form under Robolectric against a local InstafenceServer,
 * which listens on the port of the first configured URL. The tests check labels per language, how
 * the driver is kept in preferences, the sync-issue and unknown-server paths, and the reply to a
 * submit. Each test seeds the shared "DataStore" preferences, builds the activity, clicks submit,
 * then idles the paused main looper so posted work and dialogs settle before the asserts.
 * AsyncTask work runs on the calling thread because the executor is replaced; one test swaps in a
 * queue to control that order.
 */
package com.garvidex.matrackgps

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.garvidex.matrackgps.activity.HomeActivity
import com.garvidex.matrackgps.activity.SplashScreen
import com.garvidex.matrackgps.db.DatabaseHelper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.InstafenceServer
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class InstafenceFormTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref = app.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
    /**
     * Tests that set currentServer to this URL reach the local server, because it binds this URL's
     * port.
     */
    private val server_url = app.resources.getStringArray(R.array.url)[0]
    private val two_drivers = "drivers" to """["Ann","Bob"]"""
    private lateinit var server: InstafenceServer

    @Before fun startServer() {
        server = InstafenceServer(URL(server_url).port)
        // With Runnable::run as the executor, a task's background work finishes inside execute,
        // and only its posted results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
    }

    /**
     * Frees the port for the next test; a server still bound to it would make HttpServer.create
     * fail there.
     */
    @After fun stopServer() = server.stop()

    /**
     * The preferences are committed before setup, so the form sees them in its first onCreate;
     * idle then runs what setup posted.
     */
    private fun home(vararg prefs: Pair<String, String>) = Robolectric.buildActivity(HomeActivity::class.java).also {
        val editor = pref.edit()
        for ((key, value) in prefs) editor.putString(key, value)
        editor.commit()
        it.setup()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives DatabaseHelper a row, so getClient and getAuthcode return non-empty values. It relies
     * on HomeActivity.context, so call it only after home().
     */
    private fun login() = DatabaseHelper().writableDatabase.execSQL("INSERT INTO login VALUES (?, ?)", arrayOf("client", "code"))

    private fun text(activity: HomeActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun submit(activity: HomeActivity) {
        activity.findViewById<Button>(R.id.submit)!!.performClick()
        idle()
    }

    @Test fun start() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        // The title proves that the activity started from SplashScreen's intent attached the form.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.nav_instafence), text(activity, R.id.insta_title))
    }

    @Test fun labelsFollowLanguage() {
        for ((language, ids) in listOf("0" to listOf(R.string.nav_instafence, R.string.driver, R.string.submit_insta),
                "1" to listOf(R.string.nav_instafence_esp, R.string.driver_esp, R.string.submit_insta_esp))) {
            val activity = home("language" to language).get()
            assertEquals(ids.map(app::getString), listOf(R.id.insta_title, R.id.driver_title, R.id.submit).map { text(activity, it) })
        }
    }

    /**
     * Arriving from curfile "menu", the form blanks the driver and sets curfile to itself. On
     * recreate, curfile is already "instafenceform", so the driver is kept.
     */
    @Test fun driverClearedOnlyWhenArrivingFromAnotherScreen() {
        val controller = home("curfile" to "menu", "driver" to "Ann")
        assertEquals("", pref.getString("driver", null))
        assertEquals("instafenceform", pref.getString("curfile", null))
        // Restores "Ann" so the second check can tell a kept value from a cleared one.
        pref.edit().putString("driver", "Ann").commit()
        controller.recreate()
        assertEquals("Ann", pref.getString("driver", null))
    }

    @Test fun chosenDriverIsSubmitted() {
        val activity = home(two_drivers).get()
        submit(activity)
        // Without a selection change, the first entry of the drivers array is stored; selecting
        // index 1 then stores "Bob".
        assertEquals("Ann", pref.getString("driver", null))
        activity.findViewById<Spinner>(R.id.selectDriver_text)!!.setSelection(1)
        idle()
        submit(activity)
        assertEquals("Bob", pref.getString("driver", null))
    }

    @Test fun missingDriversShowSyncDialog() {
        // An empty value and one that isn't a JSON array both give the same dialog, in the
        // language of that pass.
        for ((drivers, language, ids) in listOf(Triple("", "0", listOf(R.string.data_sync_issue, R.string.re_login_and_try_again, R.string.ok)),
                Triple("[unreadable", "1", listOf(R.string.data_sync_issue_esp, R.string.re_login_and_try_again_esp, R.string.ok_esp)))) {
            submit(home("drivers" to drivers, "language" to language).get())
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(ids.map(app::getString), listOf(shadowOf(dialog).title, shadowOf(dialog).message, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text).map { it.toString() })
        }
    }

    @Test fun unknownServerRestartsFromSplash() {
        val activity = home(two_drivers, "currentServer" to "http://elsewhere/").get()
        login()
        submit(activity)
        assertEquals(app.getString(R.string.server_connection_issue), ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SplashScreen::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }

    @Test fun nobodyLoggedInSendsNothing() {
        submit(home(two_drivers, "currentServer" to server_url).get())
        // last() takes the newest entry for the tag; the form only logs, and it opens no dialog
        // and sends no request.
        assertEquals("Input values not inserted properly in Instafence", ShadowLog.getLogsForTag("Instafence").last().msg)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(server.instafences.isEmpty())
    }

    @Test fun submitShowsServerReplyInLanguage() {
        for ((language, message) in listOf("0" to "Instafence added for driver Bob", "1" to "Geocerca instantánea agregada para el conductor Bob")) {
            val activity = home(two_drivers, "currentServer" to server_url, "language" to language).get()
            // One login is enough, since the row stays in matrack.db for the second pass.
            if (language == "0") login()
            activity.findViewById<Spinner>(R.id.selectDriver_text)!!.setSelection(1)
            idle()
            activity.findViewById<Button>(R.id.submit)!!.performClick()
            // Results are posted to the main looper, so removing the fragment before idling makes
            // the reply arrive after the form is gone. The asserts check that the reply dialog
            // still appears and that the progress dialog is hidden.
            if (language == "1") activity.supportFragmentManager.run { beginTransaction().remove(fragments[0]).commitNow() }
            idle()
            // removeAt empties the list, so each pass checks only its own request.
            assertEquals("Bob", server.instafences.removeAt(0))
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is android.support.v7.app.AlertDialog)
            assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
        }
        // The local server must stop first so the HTML page can bind the same port. The submit
        // must then get through a non-JSON reply without throwing, and finally frees the port even
        // if it throws.
        server.stop()
        val page = HttpServer.create(InetSocketAddress("localhost", URL(server_url).port), 0)
        page.createContext("/") { it.sendResponseHeaders(200, 6); it.responseBody.write("<html>".toByteArray()); it.close() }
        page.start()
        try { submit(home(two_drivers, "currentServer" to server_url).get()) } finally { page.stop(0) }
    }

    @Test fun cancellingProgressCancelsSubmit() {
        val jobs = mutableListOf<Runnable>()
        // Queued tasks let the progress dialog be cancelled before any request runs. Running them
        // afterwards must send nothing and open no new dialog, so the progress dialog stays the
        // latest.
        ShadowPausedAsyncTask.overrideExecutor { jobs.add(it) }
        val activity = home(two_drivers, "currentServer" to server_url).get()
        login()
        submit(activity)
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        progress.cancel()
        idle()
        jobs.forEach(Runnable::run)
        idle()
        assertSame(progress, ShadowDialog.getLatestDialog())
        assertTrue(server.instafences.isEmpty())
    }
}
