package com.velnobex.kpdbio

import android.widget.TextView
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
