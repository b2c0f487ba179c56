/*
 * Drives the access dialog for a paid concept and the registration form through the real UI,
 * against the stub servers, and checks what Settings stores. check and contents set up the access
 * flow. send and photo act on the form that openRegister keeps in form, so openRegister must run
 * first. The asserted pairs tie the dialog's message to the unlock status as statuses[status - 1]:
 * 6 gives statuses[5], 4 gives statuses[3] and 2 gives statuses[1].
 */
package com.velnobex.kpdbio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.core.content.FileProvider
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.velnobex.kpdbio.ui.register.RegisterFragment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessTest : ContentScreenTest() {
    /**
     * This is a getter, so the array is read again from the current test's application on each
     * use.
     */
    private val statuses get() = app.resources.getStringArray(R.array.access_statuses)
    private val concept = "2.1 Элементы и соединения"

    /** The contents with the paid chapter 1.2 open. */
    private fun contents() {
        // Tapping the unit and then the chapter opens both levels, so the concept row is laid out
        // and tap can find it.
        tap("Модуль 1. Химия жизни")
        tap("Глава 2. Химический контекст жизни")
    }

    /**
     * Taps the paid concept and, in the access dialog, checks [email] (null: as the dialog offers
     * it); gives what the access dialog said.
     */
    private fun check(email: String?): String {
        tap(concept)
        assertEquals(app.getString(R.string.access_title), shadowOf(dialog()).title)
        // The access message is read here, before yes() replaces this dialog with the email
        // dialog.
        val said = message()
        yes()
        // dialog() now returns the email dialog that the first yes() opened; with null, the field
        // keeps whatever it was filled with.
        val field = dialog().findViewById<EditText>(R.id.editText)
        email?.let { field.setText(it) }
        yes()
        return said
    }

    private lateinit var form: View
    private fun field(id: Int) = form.findViewById<EditText>(id)
    private val choose get() = form.findViewById<Button>(R.id.bChooseFile)

    private fun openRegister() {
        // FileProvider keeps the roots it read in a static cache; each test has its own filesDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        main = startMain().visible().get()
        // Clicks the drawer row at the REGISTER_FRAGMENT position, going through the activity's
        // own handling rather than opening the fragment directly.
        main.findViewById<ListView>(R.id.left_drawer_list).performItemClick(null, MainActivity.REGISTER_FRAGMENT, 0)
        idle()
        form = (main.fragment as RegisterFragment).requireView()
    }

    private fun send(): String? {
        val found = ArrayList<View>()
        form.findViewsWithText(found, app.getString(R.string.register_send), View.FIND_VIEWS_WITH_TEXT)
        // single() fails the test unless exactly one view in the form shows the send text.
        found.single().performClick()
        idle()
        return toast()
    }

    /** Picks the photo source [item] (0 gallery, 1 camera); [put] leaves the file the picker would. */
    private fun photo(item: Int, put: (Intent) -> Intent?) {
        choose.performClick()
        idle()
        // The source chooser is an AlertDialog list, and the item index picks gallery or camera.
        shadowOf(dialog()).clickOnItem(item)
        idle()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // The request started for a result is answered with RESULT_OK and whatever put returns.
        // The camera case returns null data because it writes the file itself.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, put(request))
        idle()
    }

    @Test
    fun paidChapterChecksTheEmailAndKeepsTheRefusal() {
        main = startMain().visible().get()
        contents()
        // An address without @ is refused on the device: a toast says so, the status becomes 6,
        // and no full status is stored, because no answer came back.
        assertEquals(statuses[5], check("nobody"))
        assertEquals(app.getString(R.string.email_invalid), toast())
        assertEquals(6, Settings.getUnlockStatus())
        assertNull(Settings.getFullStatus())

        check("nobody@example.com")
        // The server's answer arrives on another thread, so the test waits for the stored status
        // instead of idling once.
        idleUntil { Settings.getFullStatus() != null }
        assertEquals("email not found", Settings.getFullStatus()!!.error)
        assertEquals(4, Settings.getUnlockStatus())
        assertEquals(statuses[3], message())
        assertEquals("nobody@example.com", Settings.getAccount())
        // A refused account leaves the paid chapter untouched: there is no folder and no flag.
        assertFalse(dir("1.2").exists() || chapter("1.2").downloaded || chapter("1.2").downloading)
    }

    @Test
    fun registrationIsSentAndAnotherDeviceTakesTheOldOnesPlace() {
        openRegister()
        field(R.id.etAccount).setText("Reader@Example.com")
        field(R.id.etFIO).setText("Иванов Иван Иванович")
        // With the permission already granted, choosing the camera goes straight to the capture
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        photo(1) { request ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
            File(app.filesDir, app.getString(R.string.temp_images_dir)).mkdirs()
            // Writes the file where the camera would: 2048 bytes counting 0 to 127, then wrapping
            // through the negative byte values.
            File(app.filesDir, app.getString(R.string.temp_images_dir) + "/" + app.getString(R.string.temp_image))
                .writeBytes(ByteArray(2048) { it.toByte() })
            null
        }
        // The choose button now names the chosen file.
        assertEquals(app.getString(R.string.chosen, app.getString(R.string.temp_image)), choose.text.toString())
        form.findViewById<CheckBox>(R.id.cbConfirmation).isChecked = true
        send()
        // Registration is sent off the main thread, so the test waits until the account is stored.
        idleUntil { Settings.getAccount().isNotEmpty() }
        assertEquals("Reader@Example.com", Settings.getAccount())
        // After sending, the status is 2, the register_data_sent message shows, and the app
        // returns to the contents screen.
        assertEquals(2, Settings.getUnlockStatus())
        assertEquals(app.getString(R.string.register_data_sent), message())
        assertEquals(MainActivity.CONTENT_FRAGMENT, main.getPrevPosition())

        // This device, registered: the waiting answer.
        val first = Settings.getUUID()
        contents()
        assertEquals(statuses[1], check(null))
        idleUntil { Settings.getFullStatus() != null }
        assertEquals(2, Settings.getUnlockStatus())
        assertEquals(statuses[1], message())

        // Another device: the account's devices are offered, and the chosen one gives way.
        app.getSharedPreferences("campbell", 0).edit().putString("key_uuid", "Other phone 2").commit()
        check(null)
        // Status 3 means the server listed the account's other device, which is the first id, and
        // the app offers it in a list dialog.
        idleUntil { Settings.getUnlockStatus() == 3 }
        assertArrayEquals(arrayOf(first), Settings.getFullStatus()!!.devicenumbers)
        assertArrayEquals(arrayOf<CharSequence>(first), shadowOf(dialog()).items)
        // Picking that device gives its place to this one, and the status returns to 2.
        shadowOf(dialog()).clickOnItem(0)
        idleUntil { Settings.getUnlockStatus() == 2 }
        assertEquals(statuses[1], message())
    }

    @Test
    fun incompleteRegistrationIsNotSent() {
        openRegister()
        field(R.id.etAccount).setText("reader")
        // Each send reports the first unmet rule, in this order: address, full name, photo,
        // confirmation.
        assertEquals(app.getString(R.string.email_invalid), send())
        field(R.id.etAccount).setText("reader@example.com")
        // A name of two words is refused; the three-word name below is accepted.
        field(R.id.etFIO).setText("Иванов Иван")
        assertEquals(app.getString(R.string.wrong_fio), send())
        field(R.id.etFIO).setText("Иванов Иван Иванович")
        assertEquals(app.getString(R.string.need_reference_image), send())

        // A 100-byte file of zeros in cacheDir, returned by the gallery as a file Uri.
        val picked = File(app.cacheDir, "gallery.jpg").apply { writeBytes(ByteArray(100)) }
        photo(0) { request ->
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            Intent().setData(Uri.fromFile(picked))
        }
        // Even a gallery pick is shown under the temp_image name.
        assertEquals(app.getString(R.string.chosen, app.getString(R.string.temp_image)), choose.text.toString())
        // The confirmation box is still unchecked, so this is the last rule left.
        assertEquals(app.getString(R.string.need_acces_for_send_data), send())

        // No progress fragment, an empty account and status 6 together show that no request was
        // made.
        assertNull((main.fragment as RegisterFragment).childFragmentManager.findFragmentByTag("progress"))
        assertEquals("", Settings.getAccount())
        assertEquals(6, Settings.getUnlockStatus())
    }
}
