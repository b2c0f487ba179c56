/*
 * Base class for the app's Robolectric tests. It starts the stub servers once per test class and
 * opens screens the way a launch does. idleUntil interleaves the main looper with the app's
 * background threads, and the other helpers use it to wait for work the app finishes off the main
 * thread.
 */
package com.velnobex.kpdbio

import android.os.Looper
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.stub.StubServer
import com.velnobex.kpdbio.ui.activities.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.BindException

/** Starts the app as a user does, against the stub servers: SplashActivity, then MainActivity. */
abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() {
            try {
                // A BindException means the port is already in use; swallowing it lets a second
                // test class share the servers that are already running.
                StubServer.start()
            } catch (e: BindException) {
                // already serving, started from another test class loader
            }
        }

        /** Runs the main looper until [done] holds, while the app's own threads work. */
        fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
            // The deadline is absolute: with the default 20 seconds it lies 20000 ms from now.
            val end = System.currentTimeMillis() + seconds * 1000L
            while (!done()) {
                // check throws IllegalStateException with "timed out", which fails the test.
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                // The sleep gives the app's worker threads time to post their results before the
                // next idle.
                Thread.sleep(20)
            }
            // One last idle runs whatever was posted by the work that made done() true.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    val app: BookApplication get() = BookApplication.instance

    /** SplashActivity waits for the books to load and opens MainActivity. */
    fun startMain(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash opens the next activity only after loading, so the test polls for the started
        // intent.
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val intent = shadowOf(splash).nextStartedActivity
        assertNotNull(intent)
        // MainActivity is built with the very intent the splash sent, so it sees the same extras.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /** Has the app read CAMPBELL's contents again as its start does, and waits until it has. */
    fun readCampbellAgain() {
        app.getUnits(BookType.CAMPBELL).clear()
        app.getChapters(BookType.CAMPBELL).clear()
        // Setting ready to 3 means the wait below sees 4 only once this reading has finished.
        app.ready = 3
        // loadCampbellBook is private, so it is called through reflection.
        BookApplication::class.java.getDeclaredMethod("loadCampbellBook").apply { isAccessible = true }.invoke(app)
        idleUntil { app.ready == 4 }
    }

    /** Runs what the main looper has queued now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
