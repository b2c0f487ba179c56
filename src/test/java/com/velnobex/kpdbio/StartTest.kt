package com.velnobex.kpdbio

import android.widget.TextView
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun splashOpensMainWithTheServedContents() {
        val main = startMain().get()
        assertEquals(4, app.ready)
        assertEquals(10, app.getUnits(BookType.CAMPBELL).size)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.content_frame) is ContentFragment)
        assertTrue(main.findViewById<TextView>(R.id.toolbar_title).text.isNotEmpty())
    }

    /** Has the app read CAMPBELL's contents again from a stored copy, as a later start does. */
    private fun readStoredCampbell(contents: String) {
        File(app.filesDir, "CAMPBELLContent_Android.txt").writeText(contents)
        readCampbellAgain()
    }

    @Test
    fun anEmptyContentsLineIsSkippedAndAnUnreadableFileStillEndsTheStart() {
        startMain()
        val served = File(app.filesDir, "CAMPBELLContent_Android.txt").readText()
        readStoredCampbell(served.replaceFirst("~\n".toRegex(), "~\n\n"))
        assertEquals(10, app.getUnits(BookType.CAMPBELL).size)
        readStoredCampbell("<html>\n" + served)
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutTheServerTheBundledBooksAreRead() {
        StubServer.stop()
        try {
            startMain()
            assertEquals(10, app.getUnits(BookType.CAMPBELL).size)
            assertEquals(2, app.getUnits(BookType.STUDENT_GUIDE).size)
        } finally {
            StubServer.start()
        }
    }
}
